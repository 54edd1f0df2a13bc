/*
 * Binds a server socket on a free loopback port and accepts connections on a daemon thread, each
 * new client closing the one before and being read on its own thread. Every non-empty ASCII line
 * is added to received and passed to handle. Keys starting with $ act on channel M, keys starting
 * with ! act on channel S, and &TLACT sets both, with state kept in the public fields that tests
 * read. A started mode ends on a later TLACT or TLSTA query once the elapsed time passes the
 * blocks' totals. SYUPD chunks are checked by a byte sum, and the failed chunk numbers are
 * remembered until chunk 0000.
 */
package device;

// Stand-in for the camera-mount device, which is not here: it serves the app's line protocol on
// 127.0.0.1 and answers every line from its own state.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DeviceStandIn {

    public String ssid = "MOUNT-0001";
    public String password = "12345678";
    public int channel = 6;
    public String version;
    public int ledBrightness = 10;
    public int ledOffSeconds = 60;
    public float customSpeed = 0.5f;
    public float guiderRate = 0.5f;
    public float speed = 1.0f;
    public boolean twoChannel = false;
    /** Raw field text of block k at index k-1, null when not sent. */
    public final String[] blocksM = new String[10];
    public final String[] blocksS = new String[10];
    /** The $TLCNF value, 0 until one is sent. */
    public int blockCountM = 0;
    public int blockCountS = 0;
    /** Running mode of M and S (0 stopped, 1 time-lapse, 4 track, 5 star scene). */
    public int mode = 0;
    public int modeS = 0;
    /** System.currentTimeMillis() when M and S last started. */
    public long startedAt = 0;
    public long startedAtS = 0;
    /** Every line received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final Set<Integer> badChunks = new HashSet<>();
    private final ServerSocket server;
    private Socket client;
    private volatile boolean closed;

    private DeviceStandIn(String version) throws IOException {
        this.version = version;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static DeviceStandIn start(String version) throws IOException {
        DeviceStandIn d = new DeviceStandIn(version);
        Thread t = new Thread(d::acceptLoop, "DeviceStandIn-accept");
        t.setDaemon(true);
        t.start();
        return d;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
        }
        closeClient(null);
    }

    // A new connection replaces the one being served.
    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                closeClient(s);
                Thread t = new Thread(() -> serve(s), "DeviceStandIn-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private synchronized void closeClient(Socket next) {
        try {
            if (client != null) client.close();
        } catch (IOException e) {
        }
        client = next;
    }

    private void serve(Socket s) {
        long lastWrite = 0;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) continue;
                received.add(line);
                for (String reply : handle(line)) {
                    // Replies go out at least 100 ms apart, as over Wi-Fi rather than at once.
                    long wait = lastWrite + 100 - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    lastWrite = System.currentTimeMillis();
                }
            }
        } catch (IOException | InterruptedException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** Returns the replies to one line: one, or two after a good last firmware chunk. */
    synchronized List<String> handle(String line) {
        List<String> replies = new ArrayList<>();
        String reply = null;
        try {
            boolean query = line.endsWith("?") && line.indexOf('=') < 0;
            int eq = line.indexOf('=');
            if (query || eq > 0) {
                String key = query ? line.substring(0, line.length() - 1) : line.substring(0, eq);
                String value = query ? null : line.substring(eq + 1);
                if (key.startsWith("$") || key.startsWith("!")) {
                    reply = answer(key, key.substring(1), key.charAt(0) == '!', value, replies);
                } else if (key.equals("&TLACT") && value != null && setMode(false, value) && setMode(true, value)) {
                    reply = key + "=" + mode;
                }
            }
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            replies.clear();
            reply = "$NG";
        }
        replies.add(0, reply);
        return replies;
    }

    // Returns the reply, or null for $NG. value is null for a query.
    private String answer(String key, String cmd, boolean s, String value, List<String> extra) {
        boolean set = value != null;
        switch (cmd) {
            case "VERSI":
                return set ? null : key + "=" + version;
            case "WFSID":
                if (set && value.isEmpty()) return null;
                if (set) ssid = value;
                return key + "=" + ssid;
            case "WFPWD":
                if (set && value.isEmpty()) return null;
                if (set) password = value;
                return key + "=" + password;
            case "WFCHN":
                if (set) {
                    int c = Integer.parseInt(value);
                    if (c < 1 || c > 11) return null;
                    channel = c;
                }
                return key + "=" + channel;
            case "WFSLP":
                return "1".equals(value) ? key + "=1" : null;
            case "SYLED":
                if (set) {
                    String[] f = value.split(",");
                    if (f.length != 2) return null;
                    int b = Integer.parseInt(f[0].trim());
                    ledOffSeconds = Integer.parseInt(f[1].trim());
                    ledBrightness = b;
                }
                return key + "=" + ledBrightness + "," + ledOffSeconds;
            case "CSSPD":
                if (set) customSpeed = Float.parseFloat(value);
                return key + "=" + customSpeed;
            case "SYAGR":
            case "SYAGS":
                if (set) guiderRate = Float.parseFloat(value);
                return key + "=" + guiderRate;
            case "SPEED":
                if (set) speed = Float.parseFloat(value);
                return key + "=" + speed;
            case "SYCAS":
                if (set) {
                    if (!value.equals("0") && !value.equals("1")) return null;
                    twoChannel = value.equals("1");
                }
                return key + "=" + (twoChannel ? 1 : 0);
            case "TLCNF":
                if (set) {
                    int n = Integer.parseInt(value);
                    if (n < 0 || n > blocksM.length) return null;
                    if (s) blockCountS = n; else blockCountM = n;
                }
                return key + "=" + (s ? blockCountS : blockCountM);
            case "TLACT":
                if (set && !setMode(s, value)) return null;
                if (!set) refresh(s);
                return key + "=" + (s ? modeS : mode);
            case "TLSTA":
                return set ? null : key + "=" + status(s);
            case "SYUPD":
                return set ? update(key, value, extra) : null;
            default:
                if (cmd.startsWith("TLBL")) {
                    int k = Integer.parseInt(cmd.substring(4));
                    String[] blocks = s ? blocksS : blocksM;
                    if (k < 1 || k > blocks.length) return null;
                    if (set) {
                        int n = value.split(",", -1).length;
                        if (n != 5 && n != 13 && n != 15) return null;
                        Float.parseFloat(value.substring(0, value.indexOf(',')));
                        blocks[k - 1] = value;
                    }
                    return blocks[k - 1] == null ? null : key + "=" + blocks[k - 1];
                }
                return null;
        }
    }

    private boolean setMode(boolean s, String value) {
        int m = Integer.parseInt(value);
        if (m != 0 && m != 1 && m != 4 && m != 5) return false;
        long now = System.currentTimeMillis();
        if (s) {
            modeS = m;
            startedAtS = now;
        } else {
            mode = m;
            startedAt = now;
        }
        return true;
    }

    // Walks the blocks by their total seconds: {block (1-based), seconds into it}, or null when
    // the last block's time is over. Tracking (mode 4) has no end: block 1, seconds since start.
    private float[] position(boolean s) {
        int m = s ? modeS : mode;
        float t = (System.currentTimeMillis() - (s ? startedAtS : startedAt)) / 1000f;
        if (m == 4) return new float[] {1, t};
        String[] blocks = s ? blocksS : blocksM;
        int last = s ? blockCountS : blockCountM;
        if (last == 0) {
            while (last < blocks.length && blocks[last] != null) last++;
        }
        for (int k = 1; k <= last; k++) {
            float total = 0;
            if (blocks[k - 1] != null) total = Float.parseFloat(blocks[k - 1].split(",")[0]);
            if (t < total) return new float[] {k, t};
            t -= total;
        }
        return null;
    }

    private void refresh(boolean s) {
        if ((s ? modeS : mode) != 0 && position(s) == null) {
            if (s) modeS = 0; else mode = 0;
        }
    }

    private String status(boolean s) {
        refresh(s);
        int m = s ? modeS : mode;
        float[] p = m == 0 ? new float[] {1, 0} : position(s);
        return String.format(Locale.ENGLISH, "%d,%d,%.1f", m, (int) p[0], p[1]);
    }

    // A chunk "NNNN,<256 hex>,SS". Chunk 0000 ends the update: if the last copy of every chunk
    // number sent since the previous end was good, "=1111" follows.
    private String update(String key, String value, List<String> extra) {
        String[] f = value.split(",", -1);
        int n = Integer.parseInt(f[0], 16);
        if (f[0].length() != 4 || n < 0) return null;
        boolean good = f.length == 3 && f[1].length() == 256 && f[2].length() == 2;
        if (good) {
            int sum = (n >> 8) + (n & 0xFF);
            for (int i = 0; i < 256; i += 2) sum += Integer.parseInt(f[1].substring(i, i + 2), 16);
            good = (sum & 0xFF) == Integer.parseInt(f[2], 16);
        }
        if (!good) {
            badChunks.add(n);
            return null;
        }
        badChunks.remove(n);
        if (n == 0) {
            if (badChunks.isEmpty()) extra.add(key + "=1111");
            badChunks.clear();
        }
        return key + "=" + String.format("%04X", n);
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn d = start(args.length > 0 ? args[0] : "1.11");
        System.out.println(d.port());
        Thread.currentThread().join();
    }
}
