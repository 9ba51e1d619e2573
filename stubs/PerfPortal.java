/*
 * A stand-in for the performance portal that Constants.DOMAIN names, which can't be reached here.
 * Plain Java, no dependencies: java stubs/PerfPortal.java [port]   (default 8080, on 127.0.0.1)
 * It hands out session ids, takes performance uploads and saves uploaded coverage files under
 * <tmp>/perf-portal/<commit_id>/. Point the SDK at it with -Dbeta.sdk.domain=http://127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDK HttpServer on the loopback address sends each of three paths to its own handler, and every
 * answer it writes is a JSON body. Session ids come from a counter and are kept in a set in
 * memory, so a performance upload is accepted only if a regex finds a session_id this process has
 * already handed out; otherwise the reply is 400. Accepted performance uploads are only logged,
 * split at the first "static_data" key into dynamic and static item summaries. Coverage uploads
 * are parsed by hand as multipart and are refused with 400 unless a coverage_file_name part
 * carries a filename.
 */
public class PerfPortal {
    private static final AtomicInteger lastSession = new AtomicInteger();
    private static final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
    private static final Pattern SESSION = Pattern.compile("\"session_id\":(\\d+)");
    private static final Pattern ITEM = Pattern.compile("\\{\"name\":\"([^\"]*)\",\"values\":\\[([^\\]]*)\\]\\}");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/performance/get_session_id", PerfPortal::sessionId);
        server.createContext("/performance/upload_data", PerfPortal::uploadData);
        server.createContext("/android_coverage/upload_coverage_data", PerfPortal::uploadCoverage);
        server.start();
        System.out.println("portal listening on http://127.0.0.1:" + port);
    }

    private static void sessionId(HttpExchange exchange) throws IOException {
        String device = body(exchange);
        int id = lastSession.incrementAndGet();
        sessions.add(id);
        System.out.println("session " + id + " given to " + device);
        answer(exchange, 200, "{\"session_id\": " + id + "}");
    }

    private static void uploadData(HttpExchange exchange) throws IOException {
        String json = body(exchange);
        Matcher session = SESSION.matcher(json);
        if (!session.find() || !sessions.contains(Integer.parseInt(session.group(1)))) {
            System.out.println("upload refused, unknown session: " + json);
            answer(exchange, 400, "{\"error\": \"unknown session\"}");
            return;
        }
        int staticAt = Math.max(0, json.indexOf("\"static_data\""));
        System.out.println("upload for session " + session.group(1) + ": dynamic " + items(json.substring(0, staticAt))
                + "; static " + items(json.substring(staticAt)));
        answer(exchange, 200, "{\"result\": \"ok\"}");
    }

    /** Each item as name=[count values, last one]. */
    private static String items(String json) {
        StringBuilder out = new StringBuilder();
        Matcher item = ITEM.matcher(json);
        while (item.find()) {
            String[] values = item.group(2).isEmpty() ? new String[0] : item.group(2).split(",");
            out.append(item.group(1)).append("=[").append(values.length).append(" values");
            if (values.length > 0) out.append(", last ").append(values[values.length - 1]);
            out.append("] ");
        }
        return out.length() == 0 ? "none" : out.toString().trim();
    }

    private static void uploadCoverage(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            answer(exchange, 400, "{\"error\": \"not multipart\"}");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the file part keeps its bytes.
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find()) continue;
            String content = part.substring(split + 4, part.length() - 2);
            Matcher fileMatch = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (name.group(1).equals("coverage_file_name") && fileMatch.find()) {
                fileName = fileMatch.group(1);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null) {
            System.out.println("coverage upload refused, no file part: " + fields);
            answer(exchange, 400, "{\"error\": \"no coverage file\"}");
            return;
        }
        Path folder = Path.of(System.getProperty("java.io.tmpdir"), "perf-portal", fields.getOrDefault("commit_id", "unknown"));
        Files.createDirectories(folder);
        Path saved = Files.write(folder.resolve(fileName), file);
        System.out.println("coverage " + fields);
        System.out.println("coverage file " + file.length + " bytes saved to " + saved);
        answer(exchange, 200, "{\"result\": \"ok\"}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
