// Stand-in for an outside program: a superior (upper) JT/T 809 platform.
// Used by the README's local start and by the tests instead of a real superior platform.
// It accepts the gateway's main link, answers login / heartbeat / logout, dials the gateway's
// slave link after a successful login, prints every frame it receives and takes commands on stdin.
//
// Run: java stubs/SuperiorPlatform.java [--port 19001] [--version 2011|2019]
//                                       [--login-result 0] [--verify-code 12345]
// Output lines:
//   SUP listening <port>
//   MAIN connected | MAIN closed | SLAVE connected | SLAVE closed | SLAVE failed <reason>
//   RECV <main|slave> 0x<ID> sn=<msgSN> center=<centerId> body=<upper hex>
//   SENT <main|slave> 0x<ID> sn=<msgSN>       (for every frame it sends, replies included;
//                                             printed just before the bytes are written)
//   SENT <main|slave> raw <n> bytes           (after a raw command)
//   BADCRC <link> <wire hex>  |  BADFRAME <link> <wire hex> (CRC fine but shorter than a header)
//   NOCONN <link> (no connection, or the write failed)  |  ERR <command line>
// Commands on stdin (one per line):
//   send <main|slave> <msgIdHex> [bodyHex] [center=<n>] [sn=<n>]
//   close <main|slave>
//   slave                      (dial the last login's slave address again, send 0x9001)
//   raw <main|slave> <hex>     (write the bytes unframed, for broken-frame tests)

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Scanner;

public class SuperiorPlatform {

    private static final PrintStream OUT =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    static int version = 2011;
    static int loginResult = 0;
    static long verifyCode = 12345;

    /** centerId written into the frames this stub sends: the one from the last login. */
    static volatile long centerId = 0;
    /** Slave link address from the last login. */
    static volatile String slaveIp;
    static volatile int slavePort;

    /** One link (main or slave): its current connection, reader thread (slave only) and msgSN counter. */
    static class Link {
        final String name;
        volatile Socket socket;
        volatile Thread reader;
        long nextSn = 0;

        Link(String name) {
            this.name = name;
        }

        synchronized long takeSn() {
            long sn = nextSn;
            nextSn = (nextSn + 1) & 0xFFFFFFFFL;
            return sn;
        }
    }

    static final Link MAIN = new Link("main");
    static final Link SLAVE = new Link("slave");

    static void println(String line) {
        synchronized (OUT) {
            OUT.println(line);
            OUT.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 19001;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--version" -> version = Integer.parseInt(args[i + 1]);
                case "--login-result" -> loginResult = Integer.parseInt(args[i + 1]);
                case "--verify-code" -> verifyCode = Long.parseLong(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (version != 2011 && version != 2019) {
            throw new IllegalArgumentException("--version must be 2011 or 2019");
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> acceptLoop(server));
        acceptor.start();
        println("SUP listening " + server.getLocalPort());

        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (in.hasNextLine()) {
            String line = in.nextLine().trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                println("ERR " + line);
            }
        }
        // stdin closed (e.g. started in the background): keep serving.
    }

    static void acceptLoop(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                println("MAIN connected");
                MAIN.socket = s; // the latest accepted connection is the current one
                new Thread(() -> readLoop(MAIN, s)).start();
            } catch (IOException e) {
                println("ERR accept " + e.getMessage());
                return;
            }
        }
    }

    // ---------------------------------------------------------------- commands

    static void command(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "send" -> {
                Link link = link(w[1]);
                int msgId = Integer.parseInt(w[2].replaceFirst("^0[xX]", ""), 16);
                byte[] body = new byte[0];
                Long center = null, sn = null;
                for (int i = 3; i < w.length; i++) {
                    if (w[i].startsWith("center=")) {
                        center = Long.parseLong(w[i].substring(7));
                    } else if (w[i].startsWith("sn=")) {
                        sn = Long.parseLong(w[i].substring(3));
                    } else {
                        body = HEX.parseHex(w[i]);
                    }
                }
                Socket s = link.socket;
                if (s == null) {
                    println("NOCONN " + link.name);
                } else {
                    send(link, s, msgId, body, center, sn);
                }
            }
            case "close" -> {
                Link link = link(w[1]);
                Socket s = link.socket;
                if (s == null) {
                    println("NOCONN " + link.name);
                } else {
                    closeQuietly(s);
                }
            }
            case "slave" -> {
                if (w.length != 1) {
                    throw new IllegalArgumentException();
                }
                openSlave();
            }
            case "raw" -> {
                Link link = link(w[1]);
                byte[] bytes = HEX.parseHex(w[2]);
                Socket s = link.socket;
                if (s == null) {
                    println("NOCONN " + link.name);
                    return;
                }
                write(link, s, bytes, "SENT " + link.name + " raw " + bytes.length + " bytes");
            }
            default -> throw new IllegalArgumentException();
        }
    }

    static Link link(String name) {
        return switch (name) {
            case "main" -> MAIN;
            case "slave" -> SLAVE;
            default -> throw new IllegalArgumentException();
        };
    }

    // ---------------------------------------------------------------- receiving

    /** Reads a connection, splitting the byte stream into 0x5B ... 0x5D frames. */
    static void readLoop(Link link, Socket s) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        try (s) {
            InputStream in = s.getInputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                for (int i = 0; i < n; i++) {
                    int b = chunk[i] & 0xFF;
                    if (b == 0x5B) {          // start flag: (re)start a frame, dropping a partial one
                        frame.reset();
                        inFrame = true;
                    } else if (b == 0x5D && inFrame) {
                        inFrame = false;
                        handleFrame(link, s, frame.toByteArray());
                    } else if (inFrame) {
                        frame.write(b);
                    }
                }
            }
        } catch (IOException e) {
            // connection reset or closed by us: treated like an ordinary close
        } finally {
            if (link.socket == s) {
                link.socket = null;
            }
            println(link == MAIN ? "MAIN closed" : "SLAVE closed");
        }
    }

    /** Handles the escaped bytes between 0x5B and 0x5D. */
    static void handleFrame(Link link, Socket s, byte[] escaped) {
        String wire = "5B" + HEX.formatHex(escaped) + "5D";
        byte[] data = unescape(escaped);
        if (data.length < 2 || crc16(data, data.length - 2) != ((data[data.length - 2] & 0xFF) << 8 | (data[data.length - 1] & 0xFF))) {
            println("BADCRC " + link.name + " " + wire);
            return;
        }
        int headerLen = version == 2019 ? 30 : 22;
        if (data.length < headerLen + 2) {
            println("BADFRAME " + link.name + " " + wire);
            return;
        }
        ByteBuffer h = ByteBuffer.wrap(data);
        h.getInt();                                       // msgLength
        long sn = h.getInt() & 0xFFFFFFFFL;
        int msgId = h.getShort() & 0xFFFF;
        long center = h.getInt() & 0xFFFFFFFFL;
        // The version, encryption flag and encryption key fields are never read, so an encrypted
        // body is printed as received rather than decrypted as JT/T 809 requires when the flag is
        // set.
        byte[] body = new byte[data.length - headerLen - 2];
        System.arraycopy(data, headerLen, body, 0, body.length);
        println(String.format("RECV %s 0x%04X sn=%d center=%d body=%s", link.name, msgId, sn, center, HEX.formatHex(body)));

        if (link != MAIN) {
            return;
        }
        switch (msgId) {
            case 0x1001 -> login(s, center, body);
            case 0x1003 -> send(MAIN, s, 0x1004, new byte[0], null, null);
            case 0x1005 -> send(MAIN, s, 0x1006, new byte[0], null, null);
            default -> { }
        }
    }

    /**
     * Every login gets the --login-result value and the same --verify-code, whatever user id and
     * password arrive, while a JT/T 809 superior platform checks the credentials before answering.
     */
    static void login(Socket s, long center, byte[] body) {
        centerId = center;
        ByteBuffer reply = ByteBuffer.allocate(5);
        reply.put((byte) loginResult).putInt((int) verifyCode);
        // 2011: userId 4, password 8, ip 32, port 2.  2019: userId 4, password 8, centerId 4, ip 32, port 2.
        int ipAt = version == 2019 ? 16 : 12;
        boolean addressKnown = body.length >= ipAt + 34;
        if (addressKnown) {
            slaveIp = new String(body, ipAt, 32, StandardCharsets.US_ASCII).replace("\0", "").trim();
            slavePort = ((body[ipAt + 32] & 0xFF) << 8) | (body[ipAt + 33] & 0xFF);
        }
        send(MAIN, s, 0x1002, reply.array(), null, null);
        if (loginResult == 0) {
            if (addressKnown) {
                new Thread(SuperiorPlatform::openSlave).start();
            } else {
                println("SLAVE failed login body too short");
            }
        }
    }

    /** Closes any current slave link, dials the last login's slave address and sends 0x9001. */
    static void openSlave() {
        synchronized (SLAVE_DIAL) {
            dialSlave();
        }
    }

    private static final Object SLAVE_DIAL = new Object();

    private static void dialSlave() {
        if (slaveIp == null) {
            println("SLAVE failed no login yet");
            return;
        }
        Socket old = SLAVE.socket;
        Thread oldReader = SLAVE.reader;
        if (old != null) {
            closeQuietly(old);
            try {
                oldReader.join(2000); // let "SLAVE closed" come out before the new link's lines
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(slaveIp, slavePort), 5000);
        } catch (IOException e) {
            closeQuietly(s);
            println("SLAVE failed " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            return;
        }
        SLAVE.socket = s;
        println("SLAVE connected");
        send(SLAVE, s, 0x9001, ByteBuffer.allocate(4).putInt((int) verifyCode).array(), null, null);
        Thread t = new Thread(() -> readLoop(SLAVE, s));
        SLAVE.reader = t;
        t.start();
    }

    // ---------------------------------------------------------------- sending

    /** Builds a frame and writes it; center/sn override the defaults when not null. */
    static void send(Link link, Socket s, int msgId, byte[] body, Long center, Long sn) {
        long useSn = sn != null ? sn : link.takeSn();
        byte[] frame = frame(msgId, body, center != null ? center : centerId, useSn);
        write(link, s, frame, String.format("SENT %s 0x%04X sn=%d", link.name, msgId, useSn));
    }

    /**
     * Writes bytes to a connection. The SENT line is printed before the write so that it always
     * precedes the RECV line of any answer; a closed connection prints NOCONN instead.
     */
    static void write(Link link, Socket s, byte[] bytes, String sentLine) {
        synchronized (s) {
            if (s.isClosed()) {
                println("NOCONN " + link.name);
                return;
            }
            println(sentLine);
            try {
                s.getOutputStream().write(bytes);
                s.getOutputStream().flush();
            } catch (IOException e) {
                println("NOCONN " + link.name);
            }
        }
    }

    static byte[] frame(int msgId, byte[] body, long center, long sn) {
        int headerLen = version == 2019 ? 30 : 22;
        ByteBuffer b = ByteBuffer.allocate(headerLen + body.length + 2);
        b.putInt(headerLen + body.length + 4);            // msgLength: whole frame before escaping
        b.putInt((int) sn);
        b.putShort((short) msgId);
        b.putInt((int) center);
        b.put(version == 2019 ? new byte[] {1, 2, 15} : new byte[] {1, 0, 0});
        b.put((byte) 0);                                  // encryptFlag
        b.putInt(0);                                      // encryptKey
        if (version == 2019) {
            b.putLong(System.currentTimeMillis() / 1000);
        }
        b.put(body);
        b.putShort((short) crc16(b.array(), headerLen + body.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5B);
        for (byte x : b.array()) {
            switch (x) {
                case 0x5B -> { out.write(0x5A); out.write(0x01); }
                case 0x5A -> { out.write(0x5A); out.write(0x02); }
                case 0x5D -> { out.write(0x5E); out.write(0x01); }
                case 0x5E -> { out.write(0x5E); out.write(0x02); }
                default -> out.write(x);
            }
        }
        out.write(0x5D);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- codec helpers

    static byte[] unescape(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xFF;
            int next = i + 1 < in.length ? in[i + 1] & 0xFF : -1;
            if (b == 0x5A && next == 0x01) { out.write(0x5B); i++; }
            else if (b == 0x5A && next == 0x02) { out.write(0x5A); i++; }
            else if (b == 0x5E && next == 0x01) { out.write(0x5D); i++; }
            else if (b == 0x5E && next == 0x02) { out.write(0x5E); i++; }
            else out.write(b);
        }
        return out.toByteArray();
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
