package payserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the pay backend that WXPay asks for WeChat orders; billing services are not rebuilt
 * here. An HTTP server on loopback: each order request, posted as a form, is answered with a new
 * unpaid order made from it. Alone: java -cp target/classes:GSON_JAR payserver.PayServer [port]
 */
public class PayServer {
    /** The order requests received, as their form fields, oldest first. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The orders made for them, in the same order. */
    public final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/order", this::order);
        server.start();
    }

    private void order(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        requests.add(form);
        JsonObject order = new JsonObject();
        order.addProperty("partnerid", "rpgftxhm-merchant");
        order.addProperty("prepayid", "wx" + md5(form + "#" + requests.size()));
        order.addProperty("package", "Sign=WXPay");
        order.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
        order.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.addProperty("sign", md5(order.toString()).toUpperCase());
        orders.add(order);
        byte[] body = order.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new PayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
