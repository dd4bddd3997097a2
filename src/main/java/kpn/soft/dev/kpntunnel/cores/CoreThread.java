package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// The local HTTP CONNECT proxy that the SSH connection goes through
class CoreThread extends Thread {
    private final SocketService service;
    private ServerSocket server;

    CoreThread(SocketService service) {
        this.service = service;
    }

    public void run() {
        try {
            this.server = new ServerSocket(App.proxyPort(), 50, InetAddress.getByName("127.0.0.1"));
            Logger.log("INFORNET", "Core listening to 127.0.0.1:" + App.proxyPort());
            // Reached only after the bind succeeds, so a failed bind leaves the SSH service
            // unstarted.
            this.service.startService(new Intent(this.service, SSHTunnelService.class));
            while (true) {
                Socket client = this.server.accept();
                new Thread(() -> connect(client)).start();
            }
        } catch (IOException e) {
            // shutdown closes the listener, which makes accept throw; the interrupt it sets first
            // keeps that expected error out of the log.
            if (!isInterrupted()) {
                Logger.log("INFORNET", e.getMessage());
            }
        }
    }

    private static void connect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // The target is the second word of a request line such as "CONNECT example.com:443
            // HTTP/1.1". A line with no space throws, and the catch below closes the client.
            String target = readLine(in).split(" ")[1];
            while (!readLine(in).isEmpty()) {
            }
            int colon = target.lastIndexOf(':');
            Socket remote = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
            client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> relay(remote, client)).start();
            relay(client, remote);
        } catch (Exception e) {
            Logger.log("INFORNET", e.getMessage());
            close(client);
        }
    }

    /**
     * Reads one byte at a time so that nothing after the blank line is taken from the stream,
     * because relay later reads the tunneled bytes from that same stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new EOFException("Connection closed before the request ended");
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    // Copies from one socket to the other until either side closes, then closes both
    private static void relay(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
        }
        // Closing both ends makes the relay running the other way fail its read and stop as well.
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    void shutdown() {
        interrupt();
        try {
            this.server.close();
        } catch (Exception ignored) {
        }
    }
}
