// Stand-in for the app's two remote servers, which can't be had here: the remote-config document
// server (GET /config answers the data file's "document") and the account server (a form POST to
// /login is checked against the data file's "accounts"). It holds no data of its own: the data file
// is read again on each request.
// Start: mvn -q compile && mvn -q exec:java -Dexec.classpathScope=compile -Dexec.mainClass=standin.AccountServer -Dexec.args="DATA_FILE PORT"
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

    private final File dataFile;
    private final HttpServer server;

    public AccountServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", exchange -> answer(exchange, "GET", form -> data().getJSONObject("document")));
        server.createContext("/login", exchange -> answer(exchange, "POST", this::login));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        JSONObject accounts = data().getJSONObject("accounts");
        String username = form.getOrDefault("username", "");
        JSONObject account = accounts.optJSONObject(username);
        if (account == null || !account.getString("password").equals(form.get("password"))) {
            return new JSONObject().put("response_code", "0").put("message", "Invalid user name or password.");
        }
        return new JSONObject().put("response_code", "1")
                .put("expire_in_days", account.getString("expire_in_days"))
                .put("validity_date", account.getString("validity_date"))
                .put("ip_bundle", account.getJSONArray("ip_bundle"));
    }

    interface Handler {
        JSONObject handle(Map<String, String> form) throws Exception;
    }

    private void answer(HttpExchange exchange, String method, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            if (!method.equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{}";
            } else {
                Map<String, String> form = new HashMap<>();
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                body = handler.handle(form).toString();
            }
        } catch (Exception e) {
            status = 500;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Config document: http://127.0.0.1:" + server.getPort() + "/config");
        Thread.currentThread().join();
    }
}
