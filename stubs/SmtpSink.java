// Stand-in for an outside program: an SMTP server that accepts every mail and prints it.
// Used by the README's local start and by the tests instead of a real mail server.
// Minimal SMTP (no STARTTLS, no AUTH); decodes RFC 2047 subjects, base64 / quoted-printable /
// 7bit / 8bit bodies and takes the first text part of a multipart mail.
//
// Run: java stubs/SmtpSink.java [port]        (default port 2525, binds 127.0.0.1)
// Output lines: "SMTP listening <port>",
//               "MAIL to=<envelope recipients, comma separated> subject=<subject> body=<text body>"
//               (newlines in subject and body replaced by spaces).

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpSink {

    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    // Mail lines are kept as ISO-8859-1 strings so every raw byte survives until it is decoded.
    private static final Charset RAW = StandardCharsets.ISO_8859_1;

    static synchronized void println(String line) {
        OUT.println(line);
        OUT.flush();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        println("SMTP listening " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    // ---------------------------------------------------------------- SMTP dialogue

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), RAW));
            OutputStream out = socket.getOutputStream();
            List<String> rcpts = new ArrayList<>();
            reply(out, "220 localhost SmtpSink ready");
            String line;
            while ((line = in.readLine()) != null) {
                // Commands are matched on their first four characters only, so a line such as
                // "MAILX" is treated as MAIL and argument syntax is never checked; a real server
                // rejects such lines with a syntax error reply.
                String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase(Locale.ROOT) : line.toUpperCase(Locale.ROOT);
                switch (cmd) {
                    case "EHLO" -> reply(out, "250-localhost\r\n250 8BITMIME");
                    case "HELO" -> reply(out, "250 localhost");
                    // Any MAIL clears the recipient list and is answered 250, even in the middle
                    // of a transaction; a real server refuses a second MAIL before the current
                    // transaction ends or is reset, typically with 503.
                    case "MAIL", "RSET" -> { rcpts.clear(); reply(out, "250 OK"); }
                    // Every RCPT is accepted with 250 and its address taken without any syntax
                    // check, even before any MAIL command; a real SMTP server answers a recipient
                    // given before MAIL with 503 and may refuse a malformed address.
                    case "RCPT" -> { rcpts.add(address(line)); reply(out, "250 OK"); }
                    case "NOOP" -> reply(out, "250 OK");
                    case "QUIT" -> { reply(out, "221 bye"); return; }
                    // DATA is accepted even when no recipient has been given, so the mail is
                    // printed with an empty "to=" list; a real SMTP server refuses DATA without a
                    // recipient, typically with 503 or 554.
                    case "DATA" -> {
                        reply(out, "354 end data with <CR><LF>.<CR><LF>");
                        List<String> lines = new ArrayList<>();
                        while ((line = in.readLine()) != null && !line.equals(".")) {
                            lines.add(line.startsWith(".") ? line.substring(1) : line); // undo dot-stuffing
                        }
                        printMail(rcpts, lines);
                        rcpts.clear();
                        reply(out, "250 OK queued");
                    }
                    default -> reply(out, "502 command not implemented");
                }
            }
        } catch (IOException e) {
            // connection dropped: nothing to do
        }
    }

    static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(RAW));
        out.flush();
    }

    /** "RCPT TO:<a@b>" -> "a@b". */
    static String address(String line) {
        int lt = line.indexOf('<'), gt = line.indexOf('>', lt + 1);
        if (lt >= 0 && gt > lt) {
            return line.substring(lt + 1, gt);
        }
        int colon = line.indexOf(':');
        return line.substring(colon + 1).trim();
    }

    static void printMail(List<String> rcpts, List<String> lines) {
        String subject = "", body = "";
        try {
            Part mail = Part.parse(lines);
            subject = decodeHeader(mail.header("subject"));
            String text = mail.firstText();
            body = text == null ? "" : text.strip();
        } catch (RuntimeException e) {
            body = "<undecodable: " + e + ">";
        }
        println("MAIL to=" + String.join(",", rcpts) + " subject=" + oneLine(subject) + " body=" + oneLine(body));
    }

    static String oneLine(String s) {
        return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }

    // ---------------------------------------------------------------- MIME

    /** A MIME entity: unfolded headers (lower-case names) and raw body lines. */
    record Part(Map<String, String> headers, List<String> body) {

        static Part parse(List<String> lines) {
            Map<String, String> headers = new LinkedHashMap<>();
            String last = null;
            int i = 0;
            for (; i < lines.size(); i++) {
                String l = lines.get(i);
                if (l.isEmpty()) {
                    i++;
                    break;
                }
                if ((l.startsWith(" ") || l.startsWith("\t")) && last != null) {
                    headers.put(last, headers.get(last) + l); // unfold: drop CRLF, keep the blank
                } else if (l.indexOf(':') > 0) {
                    String name = l.substring(0, l.indexOf(':')).trim().toLowerCase(Locale.ROOT);
                    last = headers.containsKey(name) ? null : name; // a repeated header is ignored
                    if (last != null) {
                        headers.put(name, l.substring(l.indexOf(':') + 1).trim());
                    }
                } else {
                    last = null;
                }
            }
            return new Part(headers, lines.subList(Math.min(i, lines.size()), lines.size()));
        }

        String header(String name) {
            return headers.getOrDefault(name, "");
        }

        String contentType() {
            String ct = header("content-type");
            return ct.isEmpty() ? "text/plain" : ct.split(";")[0].trim().toLowerCase(Locale.ROOT);
        }

        /** Text of the first text/* part (this one, or the first found inside a multipart). */
        String firstText() {
            String type = contentType();
            if (type.startsWith("multipart/")) {
                String boundary = param(header("content-type"), "boundary");
                if (boundary == null) {
                    return null;
                }
                List<String> current = null;
                for (String l : body) {
                    if (l.startsWith("--" + boundary)) {
                        if (current != null) {
                            String text = Part.parse(current).firstText();
                            if (text != null) {
                                return text;
                            }
                        }
                        if (l.startsWith("--" + boundary + "--")) {
                            return null;
                        }
                        current = new ArrayList<>();
                    } else if (current != null) {
                        current.add(l);
                    }
                }
                return null;
            }
            if (!type.startsWith("text/")) {
                return null;
            }
            String charset = param(header("content-type"), "charset");
            Charset cs;
            try {
                cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
            } catch (RuntimeException e) {
                cs = StandardCharsets.UTF_8;
            }
            String cte = header("content-transfer-encoding").trim().toLowerCase(Locale.ROOT);
            String raw = String.join("\n", body);
            byte[] bytes = switch (cte) {
                case "base64" -> Base64.getMimeDecoder().decode(raw.getBytes(RAW));
                case "quoted-printable" -> quotedPrintable(raw, false);
                default -> raw.getBytes(RAW); // 7bit, 8bit, binary
            };
            return new String(bytes, cs);
        }
    }

    /** Parameter value (quotes removed) from a header such as 'text/plain; charset="UTF-8"'. */
    static String param(String header, String name) {
        Matcher m = Pattern.compile("(?i);\\s*" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** Quoted-printable bytes; q=true applies the RFC 2047 "Q" variant ('_' means space). */
    static byte[] quotedPrintable(String s, boolean q) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = s.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String line = q ? lines[n] : lines[n].stripTrailing();
            boolean soft = !q && line.endsWith("=");
            if (soft) {
                line = line.substring(0, line.length() - 1);
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '=' && isHex(line, i + 1)) {
                    out.write(Integer.parseInt(line.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (q && c == '_') {
                    out.write(' ');
                } else {
                    out.write(c);
                }
            }
            if (!soft && n < lines.length - 1) {
                out.write('\n');
            }
        }
        return out.toByteArray();
    }

    static boolean isHex(String s, int i) {
        return i + 2 <= s.length()
                && Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
    }

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    /**
     * Decodes RFC 2047 encoded-words. Whitespace between adjacent encoded-words is dropped and the
     * bytes of adjacent words in the same charset are joined before decoding, so a multi-byte
     * character split across two words still comes out right.
     */
    static String decodeHeader(String value) {
        StringBuilder result = new StringBuilder();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        String pendingCharset = null;
        Matcher m = ENCODED_WORD.matcher(value);
        int end = 0;
        while (m.find()) {
            String between = value.substring(end, m.start());
            if (!(pendingCharset != null && between.isBlank())) {
                pendingCharset = flush(result, pending, pendingCharset);
                result.append(between);
            }
            String charset = m.group(1).split("\\*")[0]; // drop an RFC 2231 language suffix
            if (pendingCharset != null && !pendingCharset.equalsIgnoreCase(charset)) {
                pendingCharset = flush(result, pending, pendingCharset);
            }
            pendingCharset = charset;
            byte[] bytes = m.group(2).equalsIgnoreCase("B")
                    ? Base64.getMimeDecoder().decode(m.group(3))
                    : quotedPrintable(m.group(3), true);
            pending.writeBytes(bytes);
            end = m.end();
        }
        flush(result, pending, pendingCharset);
        result.append(value.substring(end));
        return result.toString();
    }

    static String flush(StringBuilder result, ByteArrayOutputStream pending, String charset) {
        if (charset != null) {
            Charset cs;
            try {
                cs = Charset.forName(charset);
            } catch (RuntimeException e) {
                cs = StandardCharsets.UTF_8;
            }
            result.append(new String(pending.toByteArray(), cs));
            pending.reset();
        }
        return null;
    }
}
