package kpn.soft.dev.kpntunnel.cores;

// Passes the tunnel's state (0 Connecting to 5 Connected (VPN Service)) to the registered listener
public class StateNotifier {
    private static StateListener listener;

    public StateNotifier(StateListener listener) {
        StateNotifier.listener = listener;
    }

    public static void setState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }
}
