// Stand-in for the obfuscated name of sshlib's HTTPProxyData.
package com.trilead.ssh2;

public class j extends HTTPProxyData {
    public j(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort);
    }
}
