// Countly server replacement (the game's Countly server can't be had here): a small HTTP receiver
// on 127.0.0.1 that answers each SDK request as a Countly server does and prints what it received:
// session begin and end, and each event's key, count, sum and segmentation.
// Start it with: mvn -q compile exec:java -Dexec.args=PORT (a free port when none is given).
package countlyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountlyServer {
    private final HttpServer server;
    private final PrintStream out;

    public CountlyServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path gets this one handler; a Countly server serves writes on /i and reads on /o.
        server.createContext("/", this::handle);
        server.start();
        out.println("Countly server replacement on http://127.0.0.1:" + port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        try {
            // Nothing is stored: requests are only printed, so read queries get no data back.
            report(params);
        } catch (JSONException e) {
            out.println("malformed events: " + e.getMessage());
        }
        // The same success body goes back for every request, even one with an unknown app_key,
        // which a Countly server answers with an error.
        byte[] answer = "{\"result\":\"Success\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized void report(Map<String, String> params) throws JSONException {
        String device = " app_key=" + params.get("app_key") + " device_id=" + params.get("device_id");
        if (params.containsKey("begin_session"))
            out.println("begin_session" + device);
        if (params.containsKey("end_session"))
            out.println("end_session" + device);
        if (params.containsKey("events")) {
            JSONArray events = new JSONArray(params.get("events"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                out.println("event key=" + event.optString("key") + " count=" + event.optInt("count")
                        + " sum=" + event.optDouble("sum", 0) + " segmentation=" + event.optJSONObject("segmentation") + device);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new CountlyServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, System.out);
    }
}
