// Stand-in for the obfuscated name of sshlib's host key fingerprint: hands on to KnownHosts.
package com.trilead.ssh2;

public class m {
    public static String a(String keyType, byte[] publicKey) {
        return KnownHosts.createHexFingerprint(keyType, publicKey);
    }
}
