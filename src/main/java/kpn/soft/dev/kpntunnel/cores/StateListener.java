/*
 * Callback through which StateNotifier passes each new tunnel state number.
 */
package kpn.soft.dev.kpntunnel.cores;

public interface StateListener {
    void onStateChanged(int state);
}
