package kpn.soft.dev.kpntunnel.util;

// The encoded notification title and subtitle are not in this repository: empty placeholders.
public class BinaryNames {
    public static final String encodedTitle = "";
    public static final String encodedSubtitle = "";
}
