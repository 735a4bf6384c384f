// Stand-in for the magazine's content server: serves the issue catalogue (api/all_data), checks redeem
// codes (api/verify_redeem), refuses purchase verification (api/verify_purchase), keeps push tokens
// (api/gcm), and ships the issues' PDFs (documents/) and covers (thumbs/) from /contentserver/ on the
// class path. State (redeemed codes, tokens) lives in memory and resets on restart.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    public static final String USER_NAME = "readerx";
    public static final String USER_PASSWORD = "readerx-pass";
    public static final String USER_AGENT = "ReaderX-Android";
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString(
            (USER_NAME + ":" + USER_PASSWORD).getBytes(StandardCharsets.ISO_8859_1));
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.(png|pdf)");
    private static final int CHUNK = 8192;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Map<String, String>> products = table("catalogue-products.tsv");
    private final List<Map<String, String>> subscriptions = table("catalogue-subscriptions.tsv");
    private final Map<String, Map<String, String>> codes = new HashMap<String, Map<String, String>>();
    private final Map<String, List<String>> redeemedCodes = new HashMap<String, List<String>>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private volatile int transferRate;

    private ContentServer(int port) throws IOException {
        for (Map<String, String> product : products) {
            byte[] pdf = resource("documents/" + product.get("document_url"));
            product.put("document_size", String.valueOf(pdf == null ? 0 : pdf.length));
        }
        for (Map<String, String> code : table("redeem-codes.tsv")) {
            codes.put(code.get("code"), code);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (IOException e) {
                    // the client went away, e.g. a cancelled download
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "server error");
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static ContentServer start(int port) throws IOException {
        return new ContentServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Bytes per second for documents; 0 sends them as fast as possible. */
    public void setTransferRate(int bytesPerSecond) {
        transferRate = bytesPerSecond;
    }

    public synchronized String tokenFor(String udid) {
        return tokens.get(udid);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Content server listening on http://localhost:" + port + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/thumbs/")) {
            sendFile(exchange, "covers/" + path.substring(8), "image/png", false);
            return;
        }
        if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"readerx\"");
            send(exchange, 401, "text/plain", "authorization required");
            return;
        }
        if (!USER_AGENT.equals(exchange.getRequestHeaders().getFirst("User-Agent"))) {
            send(exchange, 403, "text/plain", "forbidden");
            return;
        }
        if (path.startsWith("/documents/")) {
            exchange.getRequestBody().readAllBytes();
            sendFile(exchange, "documents/" + path.substring(11), "application/pdf", true);
            return;
        }
        String userData = userData(exchange);
        String answer;
        if (path.equals("/api/all_data")) {
            answer = allData(field(userData, "udid"));
        } else if (path.equals("/api/verify_redeem")) {
            answer = redeem(field(userData, "udid"), field(userData, "redeem_code"));
        } else if (path.equals("/api/verify_purchase")) {
            answer = "{\"verified\": false, \"products\": [], \"subscriptions\": []}";
        } else if (path.equals("/api/gcm")) {
            answer = gcm(field(userData, "udid"), field(userData, "token"), field(userData, "cmd"));
        } else {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "application/json; charset=ISO-8859-1", answer);
    }

    private synchronized String allData(String udid) {
        StringBuilder json = new StringBuilder("[{\"productList\": [");
        for (int i = 0; i < products.size(); i++) {
            json.append(i > 0 ? ", " : "").append(object(products.get(i)));
        }
        json.append("], \"subscriptionList\": [");
        for (int i = 0; i < subscriptions.size(); i++) {
            json.append(i > 0 ? ", " : "").append(object(subscriptions.get(i)));
        }
        json.append("], \"printSubscriptions\": [");
        List<String> redeemed = redeemedCodes.get(udid);
        for (int i = 0; redeemed != null && i < redeemed.size(); i++) {
            Map<String, String> code = codes.get(redeemed.get(i));
            json.append(i > 0 ? ", " : "").append("{\"date_from\": ").append(string(code.get("date_from")))
                    .append(", \"date_to\": ").append(string(code.get("date_to"))).append("}");
        }
        return json.append("]}]").toString();
    }

    private synchronized String redeem(String udid, String redeemCode) {
        Map<String, String> code = redeemCode == null ? null : codes.get(redeemCode);
        List<String> redeemed = redeemedCodes.get(udid);
        int status;
        if (code == null) {
            status = 1001;
        } else if ("1".equals(code.get("blocked"))) {
            status = 1004;
        } else if (!"1".equals(code.get("active"))) {
            status = 1005;
        } else if (redeemed != null && redeemed.contains(redeemCode)) {
            status = 1003;
        } else if (Integer.parseInt(code.get("uses")) >= Integer.parseInt(code.get("use_limit"))) {
            status = 1002;
        } else {
            if (redeemed == null) {
                redeemed = new ArrayList<String>();
                redeemedCodes.put(udid, redeemed);
            }
            redeemed.add(redeemCode);
            code.put("uses", String.valueOf(Integer.parseInt(code.get("uses")) + 1));
            status = 1000;
        }
        return "{\"redeem_status\": " + status + "}";
    }

    private synchronized String gcm(String udid, String token, String cmd) {
        boolean stored = "register".equals(cmd) && token != null && !token.isEmpty();
        if (stored) {
            tokens.put(udid, token);
        }
        return "{\"failure\": " + !stored + "}";
    }

    private void sendFile(HttpExchange exchange, String name, String type, boolean throttled) throws IOException {
        byte[] bytes = FILE_NAME.matcher(name.substring(name.indexOf('/') + 1)).matches() ? resource(name) : null;
        if (bytes == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        for (int offset = 0; offset < bytes.length; offset += CHUNK) {
            int length = Math.min(CHUNK, bytes.length - offset);
            out.write(bytes, offset, length);
            out.flush();
            int rate = transferRate;
            if (throttled && rate > 0) {
                try {
                    Thread.sleep(length * 1000L / rate);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The form field user_data; the client encodes the form as ISO-8859-1 unless it says otherwise. */
    private static String userData(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Charset charset = contentType.toUpperCase().contains("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            if (pair.startsWith("user_data=")) {
                return URLDecoder.decode(pair.substring(10), charset);
            }
        }
        return "";
    }

    /** The string value of the first "key" in the JSON text, wherever it is nested, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n' || c == 'r' || c == 't') {
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : '\t';
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    /** A JSON object of the row; whole numbers go out as numbers, the rest as strings. */
    private static String object(Map<String, String> row) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : row.entrySet()) {
            String value = entry.getValue();
            json.append(json.length() > 1 ? ", " : "").append(string(entry.getKey())).append(": ")
                    .append(value.matches("-?(0|[1-9][0-9]{0,8})") ? value : string(value));
        }
        return json.append("}").toString();
    }

    /** A JSON string with every non-ASCII character escaped, since the app reads answers as ISO-8859-1. */
    private static String string(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    /** Rows of a tab-separated file whose first line (after # comments) names the columns. */
    private static List<Map<String, String>> table(String name) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try (InputStream in = ContentServer.class.getResourceAsStream("/contentserver/" + name)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String[] columns = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t", -1);
                if (columns == null) {
                    columns = fields;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], fields[i].replace("\\r", "\r").replace("\\n", "\n"));
                }
                rows.add(row);
            }
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read /contentserver/" + name, e);
        }
        return rows;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ContentServer.class.getResourceAsStream("/contentserver/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
