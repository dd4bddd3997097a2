// Stand-in for the obfuscated name of sshlib's DynamicPortForwarder: a() closes it.
package com.trilead.ssh2;

public class h {
    private final DynamicPortForwarder forwarder;

    h(DynamicPortForwarder forwarder) {
        this.forwarder = forwarder;
    }

    public void a() {
        forwarder.close();
    }
}
