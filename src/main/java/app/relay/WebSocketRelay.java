/*
 * Runs a loopback-only TCP server that relays raw bytes to a secure WebSocket. For each accepted
 * client it opens a WebSocket to the given wss URL and copies data both ways: bytes read from the
 * socket become binary frames, and binary frames received are written to the socket. The server is
 * shared static state, created by startLocalServer and reused until closed. While it is open,
 * later calls return the same port, even when they pass a different URL. Each accepted connection
 * runs on its own daemon thread, and a close or failure on either side closes the other.
 */
package app.relay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * A loopback TCP server which forwards raw bytes between its clients and a secure WebSocket chat server.
 */
public abstract class WebSocketRelay {

    /**
     * Null or closed means the next startLocalServer call must create a new server.
     */
    private static ServerSocket server;

    /**
     * A read timeout of zero disables it, so an idle WebSocket is not dropped for silence.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
            .build();

    /**
     * A close failure leaves nothing else to do, since this is called from callbacks and the
     * finally block during teardown.
     */
    static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // ignore this
        }
    }

    /**
     * Synchronized so concurrent callers cannot both see no server and open two.
     */
    public static synchronized int startLocalServer(final String url) throws IOException {
        if (server == null || server.isClosed()) {
            if (!url.startsWith("wss://")) throw new IOException("Secure chat endpoint required");
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // Captured locally so this loop keeps watching its own server, even if the static
            // field is later replaced.
            final ServerSocket listener = server;
            Thread t = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        final Socket socket = listener.accept();
                        Thread session = new Thread(() -> bridgeSocket(socket, url), "mango-wss-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        // accept throws once the server socket is closed, which is what ends the
                        // listener thread.
                        break;
                    }
                }
            }, "mango-wss-listener");
            t.setDaemon(true);
            t.start();
        }
        return server.getLocalPort();
    }

    private static void bridgeSocket(Socket socket, String url) {
        Request request = new Request.Builder().url(url).build();
        // Released on either open or failure, so the copy loop never sends before the handshake
        // settles.
        CountDownLatch connected = new CountDownLatch(1);
        WebSocket socketClient = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected.countDown();
                closeSocket(socket);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                closeSocket(socket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with the same code and reason to complete the close
                // handshake.
                webSocket.close(code, reason);
                closeSocket(socket);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                try {
                    socket.getOutputStream().write(bytes.toByteArray());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    webSocket.cancel();
                    closeSocket(socket);
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connected.countDown();
            }
        });
        try {
            // Gives up after 20 seconds without a handshake. A closed socket here means onFailure
            // already ran.
            if (!connected.await(20, TimeUnit.SECONDS) || socket.isClosed()) return;
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = socket.getInputStream().read(buffer)) != -1) {
                // send returns false once the WebSocket is closing or its outgoing queue is full,
                // and the copy is trimmed to the bytes actually read.
                if (!socketClient.send(ByteString.of(Arrays.copyOf(buffer, length)))) break;
            }
        } catch (IOException | InterruptedException ignored) {
            if (Thread.currentThread().isInterrupted()) Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path, so neither side outlives the other.
            socketClient.cancel();
            closeSocket(socket);
        }
    }
}
