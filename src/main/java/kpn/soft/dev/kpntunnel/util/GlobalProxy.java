/*
 * Sends shell commands to su. applyRules and runCommands append to a queue that startProxy and
 * stopProxy both run; runCommand, rollback and requestRoot run one command or none. Each call
 * starts its own su process, which counts as success when it exits with 0.
 */
package kpn.soft.dev.kpntunnel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Runs shell commands as root through su
public class GlobalProxy {
    private final List<String> commands = new ArrayList<>();

    // Whether su grants root
    public boolean requestRoot(boolean ask) {
        // With no commands, the result is true when su starts and exits with 0.
        return su(Collections.<String>emptyList());
    }

    public void applyRules(List<String> rules) {
        this.commands.addAll(rules);
    }

    public void runCommands(List<String> rules) {
        applyRules(rules);
    }

    // Runs the queued commands in one root shell; true when it exits 0
    public boolean startProxy() {
        return su(this.commands);
    }

    public void stopProxy() {
        su(this.commands);
    }

    public void runCommand(String command) {
        su(Collections.singletonList(command));
    }

    public void rollback() {
        runCommand("iptables -t nat -F OUTPUT");
    }

    private static boolean su(List<String> commands) {
        try {
            Process shell = new ProcessBuilder("su").redirectErrorStream(true).start();
            // Closing su's input after the last command lets the shell end once the commands have
            // run.
            try (OutputStream in = shell.getOutputStream()) {
                for (String command : commands) {
                    in.write((command + "\n").getBytes());
                }
            }
            InputStream out = shell.getInputStream();
            // The output, merged with errors, is drained so that su cannot block on a full pipe
            // before waitFor.
            while (out.read() != -1) {
            }
            return shell.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            Logger.log("Global Proxy", e.getMessage());
            return false;
        }
    }
}
