// Stand-in for the obfuscated name of sshlib's InteractiveCallback.
package com.trilead.ssh2;

public interface p {
    String[] a(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws Exception;
}
