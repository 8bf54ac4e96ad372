// Stand-in for the app's servers, which cannot be had: the master server (/ocvpnaiomaster/...),
// the seed servers (/ocvpnaio/... and the speed-test file on port 80 of each server's address) and
// the speed-test TCP port. It serves them on loopback only, keeps users, points and payloads in
// memory while it runs, and reads its data from stubs/server/data. Payments through a payment
// service are never confirmed. Start: see README.md.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
    static final long DAY = 24L * 3600 * 1000;

    static class User {
        String password;
        long expire;
        String bonusCode;
        int pendingBonusDays;
    }

    final File dataDir;
    final JsonObject config;
    final JsonArray servers;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Integer> points = new ConcurrentHashMap<>();
    final Map<String, String> payloads = new ConcurrentHashMap<>();
    /** Every request path with its parameters, in order, for runs to look at. */
    public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());
    final List<HttpServer> httpServers = new ArrayList<>();
    int masterPort;
    final List<ServerSocket> speedSockets = new ArrayList<>();

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        config = read("config.json").getAsJsonObject();
        servers = read("servers.json").getAsJsonArray();
    }

    JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Listens on masterPort of 127.0.0.1 and, for each server, on seedPort and the speed-test port of its address. */
    public StandInServer start(int masterPort, int seedPort) throws IOException {
        this.masterPort = masterPort;
        listen("127.0.0.1", masterPort);
        for (JsonElement s : servers) {
            String address = s.getAsJsonObject().get("address").getAsString();
            listen(address, seedPort);
            startSpeedPort(address, config.get("speedTestServerPort").getAsInt());
        }
        return this;
    }

    void listen(String address, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        httpServers.add(server);
    }

    /** Each connection gets an 8-byte length, then that many bytes. */
    void startSpeedPort(String address, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(address, port));
        speedSockets.add(socket);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> sendSpeedData(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void sendSpeedData(Socket client) {
        long total = config.get("speedTestBytes").getAsLong();
        try (Socket c = client; DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            out.writeLong(total);
            byte[] chunk = new byte[8192];
            for (long sent = 0; sent < total; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, total - sent));
            }
            out.flush();
        } catch (IOException ignored) {
            // the client closes once it has counted enough
        }
    }

    public void stop() {
        for (HttpServer s : httpServers) {
            s.stop(0);
        }
        for (ServerSocket s : speedSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = query(exchange);
        log.add(exchange.getLocalAddress().getAddress().getHostAddress() + " " + path + " " + p);
        try {
            if (path.equals("/test.bin")) {
                send(exchange, 200, "application/octet-stream", new byte[config.get("testFileBytes").getAsInt()]);
                return;
            }
            String name = path.replaceFirst("^/ocvpnaiomaster", "").replaceFirst("^/ocvpnaio", "");
            Object answer = answer(name, p, exchange.getLocalAddress().getAddress().getHostAddress());
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("res", "ok");
        return o;
    }

    static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("res", "X");
        o.addProperty("errCode", code);
        return o;
    }

    User user(Map<String, String> p) {
        String name = p.get("userName");
        User u = name == null ? null : users.get(name);
        return u != null && u.password.equals(p.get("password")) ? u : null;
    }

    JsonObject server(String address) {
        for (JsonElement s : servers) {
            JsonObject o = s.getAsJsonObject();
            if (o.get("address").getAsString().equals(address) || o.get("hostName").getAsString().equals(address)) {
                return o;
            }
        }
        return null;
    }

    Object answer(String name, Map<String, String> p, String localAddress) throws IOException {
        long now = System.currentTimeMillis();
        switch (name) {
            case "/portal":
                return read("portal.json");
            case "/config": {
                JsonObject res = new JsonObject();
                res.addProperty("servers", servers.toString());
                res.addProperty("serverRes", config.get("serverRes").toString());
                res.addProperty("exchangeConfigs", config.get("exchangeConfigs").toString());
                for (String key : new String[]{"freeLimitSeconds", "aliveRateSeconds", "speedTestServerPort", "cnSeedSvcPort", "isRateToPromoApp"}) {
                    res.add(key, config.get(key));
                }
                JsonObject o = new JsonObject();
                o.addProperty("res", Base64.getEncoder().encodeToString(res.toString().getBytes(StandardCharsets.UTF_8)));
                return o;
            }
            case "/checkupdate": {
                JsonObject update = config.getAsJsonObject("update").deepCopy();
                if (!update.get("packageName").getAsString().equals(p.get("packageName"))) {
                    return null;
                }
                update.addProperty("fromPackageName", p.get("fromPackageName"));
                update.addProperty("updateUrl", "http://127.0.0.1:" + masterPort + "/ocvpnaiomaster/update.apk");
                return update;
            }
            case "/update.apk":
                // not signed by this app's key: the app must refuse it
                return ("unsigned build " + p.get("packageName")).getBytes(StandardCharsets.UTF_8);
            case "/user/register": {
                String userName = p.get("userName");
                String password = p.get("password");
                if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
                    return error(215);
                }
                User u = users.get(userName);
                if ("true".equals(p.get("register"))) {
                    if (u != null) {
                        return error(211);
                    }
                    u = new User();
                    u.password = password;
                    u.expire = now;
                    u.bonusCode = UUID.nameUUIDFromBytes(userName.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8).toUpperCase();
                    u.pendingBonusDays = config.get("signupBonusDays").getAsInt();
                    users.put(userName, u);
                } else if (u == null) {
                    return error(212);
                } else if (!u.password.equals(password)) {
                    return error(213);
                }
                JsonObject o = ok();
                o.addProperty("userExpire", u.expire);
                o.addProperty("bonusCode", u.bonusCode);
                return o;
            }
            case "/user/expire": {
                User u = user(p);
                JsonObject o = new JsonObject();
                o.addProperty("userExpire", u == null ? 0 : u.expire);
                return o;
            }
            case "/user/changepwd": {
                User u = user(p);
                if (u == null) {
                    return error(213);
                }
                u.password = p.get("newPassword");
                return ok();
            }
            case "/sendpwdreset":
                return users.containsKey(p.get("mailAddr")) ? ok() : error(212);
            case "/points": {
                JsonObject o = new JsonObject();
                o.addProperty("points", points(p.get("androidId")));
                return o;
            }
            case "/exchange": {
                User u = users.get(String.valueOf(p.get("userName")));
                JsonObject plan = null;
                for (JsonElement e : config.getAsJsonArray("exchangeConfigs")) {
                    if (String.valueOf(e.getAsJsonObject().get("exchangeType").getAsInt()).equals(p.get("exchangeType"))) {
                        plan = e.getAsJsonObject();
                    }
                }
                String device = p.get("androidId");
                if (u == null || plan == null || points(device) < plan.get("points").getAsInt()) {
                    return error(216);
                }
                points.put(device, points(device) - plan.get("points").getAsInt());
                u.expire = Math.max(u.expire, now) + plan.get("vipDays").getAsInt() * DAY;
                JsonObject o = ok();
                o.addProperty("userExpire", u.expire);
                o.addProperty("points", points(device));
                o.addProperty("bonusCode", u.bonusCode);
                return o;
            }
            case "/userbonus": {
                User u = users.get(String.valueOf(p.get("userName")));
                JsonObject o = new JsonObject();
                if (u != null && u.pendingBonusDays > 0) {
                    o.addProperty("bonusDays", String.valueOf(u.pendingBonusDays));
                }
                return o;
            }
            case "/bonususe": {
                User u = users.get(String.valueOf(p.get("userName")));
                if (u == null || u.pendingBonusDays <= 0) {
                    return error(217);
                }
                u.expire = Math.max(u.expire, now) + u.pendingBonusDays * DAY;
                u.pendingBonusDays = 0;
                JsonObject o = ok();
                o.addProperty("userExpire", u.expire);
                return o;
            }
            case "/connroot":
                return connection(server(p.get("seedServer")), p, now);
            case "/conn":
                return connection(server(localAddress), p, now);
            case "/payitems": {
                JsonObject o = new JsonObject();
                o.addProperty("payItems", read("payitems.json").toString());
                return o;
            }
            case "/payload": {
                String id = UUID.randomUUID().toString();
                payloads.put(id, p.get("sku") + " " + p.get("userName"));
                JsonObject o = new JsonObject();
                o.addProperty("payload", id);
                return o;
            }
            case "/coupon":
                return read("coupon.json");
            case "/announcement":
                return read("announcement.json");
            case "/paypal":
            case "/braintree/receivenonce": {
                // payment services are stand-ins that never pay, so nothing is confirmed
                JsonObject o = new JsonObject();
                o.addProperty("res", "unpaid");
                return o;
            }
            case "/braintree/clienttoken": {
                JsonObject o = new JsonObject();
                o.addProperty("clientToken", UUID.randomUUID().toString());
                return o;
            }
            case "/pingppcharge": {
                if (!payloads.containsKey(String.valueOf(p.get("payloadId")))) {
                    return error(218);
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", "ch_" + p.get("payloadId"));
                o.addProperty("channel", p.get("channel"));
                o.addProperty("subject", p.get("productName"));
                o.addProperty("paid", false);
                return o;
            }
            case "/alive":
            case "/alivelog":
            case "/connlog":
            case "/disconnect":
            case "/disconnectroot":
            case "/logshare":
            case "/logapkupdate":
                return ok();
            default:
                return null;
        }
    }

    int points(String device) {
        return points.computeIfAbsent(String.valueOf(device), d -> config.get("startPoints").getAsInt());
    }

    JsonObject connection(JsonObject server, Map<String, String> p, long now) {
        if (server == null) {
            return error(219);
        }
        User u = user(p);
        boolean vip = u != null && u.expire > now;
        JsonObject o = new JsonObject();
        o.addProperty("port", server.get("ssPort").getAsInt());
        o.addProperty("pwd", UUID.nameUUIDFromBytes((server.get("groupId").getAsString() + p.get("userName")).getBytes(StandardCharsets.UTF_8)).toString());
        o.addProperty("encrep", server.get("method").getAsString());
        o.addProperty("user", u == null ? "guest" : p.get("userName"));
        o.addProperty("expireDelay", 1000L * config.get(vip ? "vipSessionSeconds" : "freeLimitSeconds").getAsLong());
        return o;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int master = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        int seed = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        new StandInServer(data).start(master, seed);
        System.out.println("stand-in server: master http://127.0.0.1:" + master + "/ocvpnaiomaster, seeds on port " + seed);
        Thread.currentThread().join();
    }
}
