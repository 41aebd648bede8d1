// Stand-in for the web service that the SDK and the app sign in to (see the class comment).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the web service that the SDK and the app sign in to: a small HTTP server on
 * 127.0.0.1. Its users and their credentials come from a data file (stubs/webservice.json).
 * POST /login checks the user and password and answers a session id, the credentials as key and
 * value arrays, their link messages and the PINs by serial; /audit and /link check the session
 * and keep and print what they get.
 */
public class WebServiceStandIn {
    public static final String DATA_FILE = "stubs/webservice.json";

    private final HttpServer server;
    private final JSONArray users;
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    public final List<JSONObject> audits = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> links = Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * Listens on 127.0.0.1 at the given port, 0 for any free one.
     */
    public WebServiceStandIn(int port) throws Exception {
        users = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            JSONObject answer;
            if (path.equals("/login")) {
                answer = login(request);
            } else if (path.equals("/audit")) {
                answer = keep("audit", audits, request);
            } else if (path.equals("/link")) {
                answer = keep("link", links, request);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", code).put("message", message);
    }

    private JSONObject login(JSONObject request) throws Exception {
        String username = request.optString("username");
        String password = request.optString("password");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("username").equals(username)) {
                continue;
            }
            if (!user.getString("password").equals(password)) {
                break;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, username);
            JSONArray credentials = new JSONArray();
            JSONObject pins = new JSONObject();
            JSONArray list = user.getJSONArray("credentials");
            for (int j = 0; j < list.length(); j++) {
                JSONObject source = list.getJSONObject(j);
                JSONObject credential = new JSONObject()
                        .put("root", keysAndValues(source.getJSONObject("root")))
                        .put("pin", keysAndValues(source.getJSONObject("pin")))
                        .put("site", keysAndValues(source.getJSONObject("site")));
                if (source.has("link")) {
                    credential.put("link", source.getString("link"));
                }
                credentials.put(credential);
                pins.put(source.getJSONObject("root").getString("serial_number"), source.getJSONObject("pin").getString("PIN"));
            }
            return new JSONObject().put("error", 0).put("message", "Welcome, " + user.getString("first_name") + ".")
                    .put("session_id", session).put("credentials", credentials).put("pins", pins);
        }
        return error(1, "The phone number or password is not right.");
    }

    private static JSONObject keysAndValues(JSONObject fields) throws Exception {
        JSONArray keys = new JSONArray();
        JSONArray values = new JSONArray();
        for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
            String name = names.next();
            keys.put(name);
            values.put(fields.get(name));
        }
        return new JSONObject().put("keys", keys).put("values", values);
    }

    private JSONObject keep(String kind, List<JSONObject> into, JSONObject request) throws Exception {
        String user = sessions.get(request.optString("session_id"));
        if (user == null) {
            return error(28, "The session has expired; log in again.");
        }
        into.add(request);
        System.out.println("[web service] " + kind + " from " + user + ": " + request);
        return error(0, "Thanks, the " + kind + " is kept.");
    }
}
