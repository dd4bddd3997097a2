// Stand-in for the native KPNCore library, which this repository lacks: parseValidate returns its argument unchanged.
package kpn.soft.dev.kpntunnel.natives;

public class KPNCore {
    public static String parseValidate(String encoded) {
        return encoded;
    }
}
