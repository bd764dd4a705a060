// Stand-in for an outside program: the monitoring platform F3's service "f3eurekaprotocol".
// Used by the README's local start and by the tests instead of the real F3 service.
// It only implements POST /sendF3/message and prints each received "msg" as "F3 <msg>".
//
// Run: java stubs/F3Stub.java [port]        (default port 18080, binds 127.0.0.1)
// Output lines: "F3 listening <port>", "F3 <msg>" (newlines in msg replaced by spaces),
//               "F3ERR missing msg" / "F3ERR bad encoding" for a POST without a usable msg (answered 400).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class F3Stub {

    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    static synchronized void println(String line) {
        OUT.println(line);
        OUT.flush();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/sendF3/message", F3Stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        println("F3 listening " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!"/sendF3/message".equals(ex.getRequestURI().getPath())) {
                reply(ex, 404, "not found");
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 405, "method not allowed");
                return;
            }
            // Feign puts @RequestParam into the query string; fall back to a form body.
            String msg;
            try {
                msg = param(ex.getRequestURI().getRawQuery(), "msg");
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (msg == null && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
                    msg = param(new String(body, StandardCharsets.ISO_8859_1), "msg");
                }
            } catch (IllegalArgumentException e) {
                println("F3ERR bad encoding");
                reply(ex, 400, "bad encoding");
                return;
            }
            if (msg == null) {
                println("F3ERR missing msg");
                reply(ex, 400, "missing msg");
                return;
            }
            println("F3 " + msg.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
            reply(ex, 200, "success");
        }
    }

    /** Value of the first "name=..." pair in a urlencoded string, URL-decoded as UTF-8, or null. */
    static String param(String encoded, String name) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
