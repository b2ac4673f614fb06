// Stand-in for the app's server, which can't be had here: a small HTTPS server on this machine's
// loopback port 443 (the hosts file beside it points the app's host names here) that answers the
// endpoints the app calls from in-memory state, seeded from seed.json and changed by the calls.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer {
    /** One request: its matched path, query, body and signed-in user. */
    public static final class Call {
        public Matcher path;
        public final Map<String, String> query = new HashMap<>();
        public byte[] body = new byte[0];
        public JSONObject user;

        public JSONObject json() {
            return body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        }

        public String uid() {
            return user.getString("uid");
        }
    }

    /** Thrown by a handler to answer with an error status and {"msg": ...}. */
    public static final class Refusal extends RuntimeException {
        final int status;
        final JSONObject body;

        public Refusal(int status, String msg) {
            this(status, new JSONObject().fluentPut("msg", msg));
        }

        public Refusal(int status, JSONObject body) {
            super(body.getString("msg"));
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.open = open;
            this.handler = handler;
        }
    }

    private static StandInServer instance;
    /** The certificate it serves, for other servers of a run that the JVM should trust too. */
    public static HeldCertificate certificate;
    public final JSONObject state;
    private final List<Route> routes = new ArrayList<>();
    /** Every request seen, as "METHOD /path?query", for runs that check what was sent. */
    public final List<String> requests = new ArrayList<>();
    /** Replies to this path break off halfway through their body, as a dropped connection does. */
    public volatile String cutReplyTo;

    private StandInServer() throws Exception {
        try (InputStream seed = StandInServer.class.getResourceAsStream("seed.json")) {
            state = JSON.parseObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        }
        Workplace.register(this);
        Community.register(this);
        Referral.register(this);
        Wallet.register(this);
        Messages.register(this);
    }

    /** Starts the server once per process and makes this JVM trust its certificate. */
    public static synchronized StandInServer start() throws Exception {
        if (instance != null) return instance;
        certificate = new HeldCertificate.Builder().commonName("api.chatapp.example")
                .addSubjectAlternativeName("api.chatapp.example").addSubjectAlternativeName("web.chatapp.example")
                .addSubjectAlternativeName("localhost").build();
        trust(certificate);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build().sslContext()));
        instance = new StandInServer();
        server.createContext("/", instance::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return instance;
    }

    /** The JVM's default trust store becomes one holding this certificate. */
    public static void trust(HeldCertificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in", certificate.certificate());
        File file = File.createTempFile("stand-in-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A route under /v1/; open routes need no token. */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "/v1/" + pattern, false, handler));
    }

    public void onOpen(String method, String pattern, Handler handler) {
        routes.add(new Route(method, "/v1/" + pattern, true, handler));
    }

    public JSONObject userByToken(String token) {
        for (Object user : state.getJSONArray("users")) {
            if (token != null && !token.isEmpty() && token.equals(((JSONObject) user).getString("token"))) return (JSONObject) user;
        }
        return null;
    }

    public JSONObject user(String uid) {
        for (Object user : state.getJSONArray("users")) {
            if (((JSONObject) user).getString("uid").equals(uid)) return (JSONObject) user;
        }
        throw new Refusal(404, "用户不存在");
    }

    private void serve(HttpExchange exchange) {
        int status = 200;
        Object reply;
        try (exchange) {
            try {
                reply = dispatch(exchange);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = refusal.body;
            } catch (Exception e) {
                status = 400;
                reply = new JSONObject().fluentPut("msg", "请求无效");
            }
            byte[] bytes = reply instanceof byte[] ? (byte[]) reply : JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            if (exchange.getRequestURI().getRawPath().equals(cutReplyTo)) {
                // Closing the exchange with bytes unwritten closes the connection.
                out.write(bytes, 0, bytes.length / 2);
                out.flush();
                return;
            }
            try (out) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        }
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches()) continue;
            Call call = new Call();
            call.path = matcher;
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            call.body = exchange.getRequestBody().readAllBytes();
            call.user = userByToken(exchange.getRequestHeaders().getFirst("token"));
            if (call.user == null && !route.open) throw new Refusal(401, "未登录");
            // One request changes the state at a time.
            synchronized (this) {
                return route.handler.handle(call);
            }
        }
        throw new Refusal(404, "接口不存在");
    }

    public static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.add(value);
        return array;
    }
}
