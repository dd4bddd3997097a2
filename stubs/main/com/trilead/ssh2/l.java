// Stand-in for the obfuscated name of sshlib's ServerHostKeyVerifier.
package com.trilead.ssh2;

public interface l {
    boolean a(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception;
}
