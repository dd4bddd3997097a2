// Stand-in for the obfuscated name of sshlib's ConnectionMonitor.
package com.trilead.ssh2;

public interface e_2 {
    void a(Throwable reason);
}
