/*
 * Drives a device over a TCP socket while the phone is on the Wi-Fi network named by targetSsid,
 * through one shared instance from getInstance. checkConnection and startConnect start a reader
 * thread, connectAndRead, which opens the socket and turns incoming text into lines on
 * responseQueue. sendCommand hands each outgoing line to a single static writer thread. Commands
 * added with enqueueCommand wait in a 20-slot ring, and processResponse, called repeatedly as a
 * tick, sends them one at a time and waits for a reply. It resends on $NG or after a timeout, and
 * advances only on any other reply. The version reply sets the static protocolLevel, which Command
 * uses to choose each command's spelling.
 */
package jp.co.norvirel.polarieU;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiCommandClient {

    /**
     * Set to 0 when Wi-Fi is off and to 2 once prepareConnection finds a connected socket.
     */
    public int state = 0;
    public boolean versionKnown = false;
    /**
     * Counts tickVersionQuery calls since the last version reply or resetConnection, and is pinned
     * at 101 once polling gives up.
     */
    private int pollTicks = 0;
    public String targetSsid = null;
    public String devicePassword = null;
    /**
     * Cleared on success and on each first send. sendCommand marks its log line as a resend while
     * it is nonzero.
     */
    public int retryCount;
    /**
     * Set to 50 by prepareConnection. processResponse counts it down on idle ticks before sending
     * the first queued command.
     */
    private int waitTicks;
    public int wifiChannel = 5;
    public Calendar lastStatusTime;
    public String versionString = "";
    public float versionNumber = -1.0f;
    public int sendCount;
    public int errorCount;
    public int lastStatus;
    /**
     * The writer thread sets it to 1 on its first IOException, and only reset clears it.
     */
    public int writeError;
    public boolean wifiRequested;
    public boolean connectSucceeded;
    public boolean busy;
    public boolean autoConnect;
    public boolean bracketMode;
    public boolean closing;
    /** Set by enableSavedNetwork and cleared by the next version reply. */
    private boolean savedNetworkEnabled;
    public int screenMode;

    // static
    public static final String lineSeparator = System.getProperty("line.separator");
    public static int protocolLevel = 0;    // 0: up to 1.03, 1: above 1.03, 2: 1.06 and later
    /**
     * When protocolLevel is above 0, this chooses the middle spelling of each Command instead of
     * the "!" form.
     */
    public static boolean channelM = true;

    // for socket comm
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    // Thread
    public StringBuilder responseBuffer =  new StringBuilder();
    private Queue<String> responseQueue = new ArrayDeque<>();
    /**
     * 0 means no command is in flight. A positive value counts the ticks spent waiting for a reply
     * since the last send.
     */
    private int timeoutTicks;
    /**
     * A send sets timeoutTicks to 1, and the resend happens when the count passes 60, that is
     * after 60 ticks with no reply.
     */
    private final int timeoutLimit = 60;

    // for command queue
    private final int sendQueueSize = 20;
    private String[] sendBuffer = new String[sendQueueSize];
    public int writeIndex = 0;
    public int readIndex = 0;
    public int channelMode = 0;

    private static WifiCommandClient instance = null;
    /**
     * Static and single-threaded, so writes from every client call go out one at a time in
     * submission order.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public WifiCommandClient() {
    }

    public static WifiCommandClient getInstance() {
        if (instance == null) {
            instance = new WifiCommandClient();
        }
        return instance;
    }

    /**
     * Runs on its own thread and blocks in read() until the socket closes or read throws. A link
     * that the device closes or resets is then dropped, so isConnected() turns false.
     */
    private void connectAndRead(String ip, int port) {
        // Records the socket this thread opened. At exit it disconnects only if the field still
        // holds that socket, so a newer connection started meanwhile is left open.
        Socket own = null;
        try {
            String buf;
            byte[] readBytes = new byte[1024];
            closing = false;
            // Discards any partial line left over from an earlier connection.
            responseBuffer.setLength(0);
            if (openSocket(ip, port)) {
                own = socket;
                int len;
                // The field is checked again on each pass, but the loop usually ends through read
                // returning -1 or throwing once the socket is closed.
                while (socket != null && socket.isConnected()) {
                    len = inputStream.read(readBytes);
                    if (len < 0) {
                        break;
                    }
                    if (len > 0) {
                        // Text is kept until its \r arrives, then each complete line is queued
                        // without its \r and \n, so a reply may be split over reads or share one.
                        responseBuffer.append(new String(readBytes,0,len, StandardCharsets.UTF_8));
                        int eol;
                        while ((eol = responseBuffer.indexOf("\r")) >= 0) {
                            // Any \n is stripped wherever it falls. With AB\r\nCD, AB is queued
                            // first and \nCD waits, and the next \r turns it into CD.
                            buf = responseBuffer.substring(0, eol).replace("\n", "");
                            responseBuffer.delete(0, eol + 1);
                            // With $VERSI=1.05 the split gives a version of 1.05 and protocol
                            // level 1. A version of 1.06 or more gives level 2, 1.03 or less gives
                            // level 0, and an unparsable version gives -1 and level 0.
                            if (buf.startsWith("$VERSI")) {
                                // version reply decides the protocol level
                                String com[] = buf.split("=");
                                if (com.length == 2 && com[0].equals("$VERSI")) {
                                    versionString = com[1].trim();
                                    try {
                                        versionNumber = Float.valueOf(com[1]);
                                    } catch (Exception e) {
                                        versionNumber = -1.0f;
                                    }
                                    protocolLevel = versionNumber >= 1.06f ? 2 :
                                            versionNumber > 1.03f ? 1 : 0;
                                }
                                // Set even when the reply is malformed, which stops
                                // tickVersionQuery from asking again.
                                versionKnown = true;
                                savedNetworkEnabled = false;
                                pollTicks = 0;
                            }
                            // Version lines are queued as well, so processResponse also sees them
                            // as replies.
                            responseQueue.add(buf);
                            Log.d("Moon", writeIndex + " " + sendCount + " Rx> " + responseQueue.peek() + " :" + errorCount);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Any exception ends the read loop without being reported. closing is cleared if
            // disconnect had set it.
            if (closing) {
                closing = false;
            }
        }
        if (own != null && own == socket) {
            disconnect();
        }
    }

    /**
     * Closes a socket left from an earlier call first, which makes that socket's reader fail and
     * exit. The connect waits at most 1000 ms.
     */
    private boolean openSocket(String server, int port) {
        InetSocketAddress isa;
        try {
            connectSucceeded = false;
            if (socket != null) {
                if (socket.isConnected()) socket.close();
                socket = null;
            }
            isa = new InetSocketAddress(server,port);
            socket = new Socket();
            socket.connect(isa,1000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connectSucceeded = true;
        } catch (Exception ex) {
            System.out.println(ex);
            connectSucceeded = false;
        }
        return connectSucceeded;
    }

    private void disconnect() {
        // closing is set before the socket is closed, so the reader that fails on the closed
        // socket sees it. If the socket is already null, the exception is swallowed and closing
        // stays set.
        closing = true;
        try {
            socket.close();
            socket = null;
        } catch(Exception ex) {

        }
    }

    private String getCurrentSsid(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = "";
        // WifiInfo reports the SSID in double quotes, which are removed for comparison with
        // targetSsid. A null SSID yields an empty string.
        if (info.getSSID() != null) ssid = info.getSSID().replace("\"", "");
        return ssid;
    }

    public boolean isConnected(){
        boolean isConnected = false;
        // Socket.isConnected stays true after close, so this turns false only when disconnect or
        // openSocket clears the field.
        if(socket != null) isConnected = socket.isConnected();
        return isConnected;
    }

    /**
     * Sends $VERSI? directly, bypassing the ring, on the 10th and 50th call while connected and
     * without a version. After 100 calls it stops.
     */
    public void tickVersionQuery() {
        if (versionKnown) return;
        if (socket == null) return;
        if (!socket.isConnected()) return;
        pollTicks++;
        if (pollTicks < 100) {
            if (pollTicks == 10 || pollTicks == 50) {
                sendCommand("$VERSI?");
            }
        } else {
            pollTicks = 101;
        }
    }

    public boolean isOnTargetNetwork(WifiManager wifiManager) {
        boolean isOnTarget = false;
        String current = getCurrentSsid(wifiManager);
        // An empty SSID means no network, which never counts as the target.
        if (!current.equals("")) {
            isOnTarget = current.equals(targetSsid);
        }
        return isOnTarget;
    }

    /**
     * Enables the saved network once until the device answers again. A second call before that
     * returns false, so a screen's connect wait ends in its Wi-Fi settings prompt.
     */
    public boolean enableSavedNetwork(Context context) {
        boolean enabled = false;
        if (savedNetworkEnabled) return false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        WifiConfiguration target = null;
        // Saved configurations store the SSID in double quotes, so the target name is quoted
        // before comparing.
        for (WifiConfiguration network : networks) {
            if (network.SSID.equals("\"" + targetSsid + "\"")) {
                target = network;
                break;
            }
        }
        if (target != null) {
            enabled = true;
            savedNetworkEnabled = true;
            // Passing true asks the system to disable the other saved networks so that this one is
            // used.
            wifiManager.enableNetwork(target.networkId, true);
        }
        return enabled;
    }

    /**
     * Removes and returns the oldest line, or null when none is waiting. processResponse sends the
     * next command only when this queue is empty, so the caller must drain replies here.
     */
    public String pollResponse(){
        return responseQueue.poll();
    }

    /**
     * Only peeks at the queue. Any line other than $NG counts as the reply to the command at
     * readIndex.
     */
    public void processResponse() {
        if (timeoutTicks > 0) {
            boolean resend = false;
            String response = responseQueue.peek();
            if (response != null) { // 送信済みコマンドに対するレスポンスは受信済み
                if (response.indexOf("$NG") < 0) {           // $NG以外（成功時のみ）
                    // Split at the first '=' only, so a name or password may hold '='.
                    String com[] = response.split("=", 2);
                    // A reply such as $WFSID=name stores name as targetSsid. An empty value is
                    // ignored.
                    if (com.length == 2 && !com[1].isEmpty()) {
                        if (com[0].equals("$WFSID")) {
                            targetSsid = com[1];
                        } else if (com[0].equals("$WFPWD")) {
                            devicePassword = com[1];
                        }
                    }
                    timeoutTicks = 0;
                    if (retryCount > 0) {
                        retryCount = 0;
                    }
                    // Advances past the acknowledged command and wraps from 19 back to 0.
                    readIndex++;
                    if (readIndex >= sendQueueSize) {
                        readIndex = 0;
                    }
                } else {                                    // $NG　送信コマンドを再送
                    errorCount++;
                    Log.d("Moon", "---------- $NG \u53d7\u4fe1 ----------");
                    resend = true;
                }
            } else {            // 送信したが応答がない場合
                // Counts another tick without a reply.
                timeoutTicks++;
                if (timeoutTicks > timeoutLimit) {
                    resend = true;
                }
            }
            // 送信
            if (resend) {
                // Resends the same slot, because readIndex did not move, and restarts the timeout
                // count at 1.
                sendCount++;
                sendCommand(sendBuffer[readIndex]);
                timeoutTicks = 1;
            }
        } else {
            // Starts a new command only when no reply is waiting and the ring is not empty, after
            // waitTicks has run down.
            if (responseQueue.peek() == null && writeIndex != readIndex) {
                if (waitTicks <= 0) {
                    sendCommand(sendBuffer[readIndex]);
                    timeoutTicks = 1;           // レスポンス待受を開始
                    retryCount = 0;
                } else {
                    waitTicks--;
                }
            }
        }
    }

    /**
     * Empties the ring by setting both indexes to 0 and drops unread replies. The socket and
     * version state are left as they are.
     */
    public void reset() {
        timeoutTicks = 0;
        sendCount = 0;
        errorCount = 0;
        writeIndex = 0;
        readIndex = 0;
        writeError = 0;
        responseQueue.clear();
    }

    /**
     * A command sent while disconnected is only logged and dropped. It is not kept for later.
     */
    public void sendCommand(String command) {
        if (isConnected()) {
            String logText = command;
            if (command.length()>100) {
                logText = command.substring(0,100);
            }
            Log.d("Moon","" + this.readIndex + " " + this.sendCount + ((retryCount == 0) ? " Tx> " + logText :  " Tx> " + logText + "                 \u518d\u9001" ));
            // One writer thread sends the lines in the order they are given.
            final String line = command + "\r\n";
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buffer = line.getBytes(StandardCharsets.US_ASCII);
                        // The stream field is read when the task runs, so the line goes to
                        // whatever socket is current at that moment.
                        outputStream.write(buffer);
                        outputStream.flush();
                    } catch(IOException e) {
                        e.printStackTrace();
                        if (writeError == 0) {
                            writeError = 1;
                        }
                    }
                }
            });
        } else {
            Log.d("Moon","sendCommend.Error: " + command);
        }
    }

    /**
     * Claims the slot at writeIndex. With readIndex 0 and writeIndex 19 the advance wraps to 0,
     * which meets readIndex, so the index is restored and false is returned.
     */
    public boolean enqueueCommand(String command) {
        boolean queued;
        String com;
        int slot = writeIndex;
        writeIndex++;
        if (writeIndex >= sendQueueSize) {
            writeIndex = 0;
        }
        queued = writeIndex != readIndex;
        if (queued) {
            com = sendBuffer[slot];
            if (com != null) {
                if (!com.equals(command)) sendBuffer[slot] = command;
            } else {
                sendBuffer[slot] = command;
            }
        } else {
            writeIndex = slot;
        }
        return queued;
    }

    /**
     * Returns 1 when Wi-Fi is off and 2 when a socket is already connected. Otherwise startConnect
     * starts a reader and returns 1, which makes this return 3.
     */
    public int prepareConnection(WifiManager wifiManager) {
        // Set first so that startConnect and checkConnection are allowed to start a reader thread.
        wifiRequested = true;
        if (socket != null && socket.isConnected()) {
            if (socket != null) {
                if (!socket.isConnected()) {
                    return 0;
                }
            }
        } else {
            if (!wifiManager.isWifiEnabled()) {
                state = 0;
                return 1;
            }
            if (!isConnected()) {
                waitTicks = 50;
                if (startConnect(wifiManager) != 2) {
                    return 3;
                }
            }
        }
        // Reached only with a connected socket. The ring and reply queue are cleared before state
        // becomes 2.
        reset();
        state = 2;
        return 2;
    }

    /**
     * Returns 0 when not on any network, 1 when on a network, and 2 when autoConnect is set and
     * the socket is connected on the target network. Each call that reaches the start condition
     * launches another reader thread, and openSocket closes any previous socket.
     */
    public int checkConnection(WifiManager wifiManager) {
        boolean targetReady = false;
        String current = getCurrentSsid(wifiManager);
        if (!current.equals("")) {
            targetReady = current.equals(targetSsid);
            if (autoConnect && targetReady) {
                if (socket != null && socket.isConnected()) {
                    return 2;
                }
            }
            if (targetReady) {
                if (wifiRequested || autoConnect) {
                    Thread th = new Thread() {
                        @Override
                        public void run() {
                            // The host and port come from system properties, with a built-in host
                            // and port 23 as defaults.
                            connectAndRead(System.getProperty("device.host", "192.168.4.1"), Integer.getInteger("device.port", 23));
                        }
                    };
                    th.start();
                }
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Works like checkConnection without the SSID test. It returns 2 only with autoConnect and a
     * connected socket, and otherwise 1, whether or not a thread was started.
     */
    public int startConnect(WifiManager wifiManager) {
        if (autoConnect) {
            if (socket != null && socket.isConnected()) {
                return 2;
            }
        }
        if (wifiRequested || autoConnect) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    connectAndRead(System.getProperty("device.host", "192.168.4.1"), Integer.getInteger("device.port", 23));
                }
            };
            th.start();
        }
        return 1;
    }

    public void resetConnection(WifiManager wifiManager) {
        if (socket != null) {
            if (socket.isConnected()) {
                this.disconnect();
            }
        }
        // Clearing these makes tickVersionQuery ask again after the next connection. protocolLevel
        // keeps its last value.
        versionKnown = false;
        pollTicks = 0;
    }

    /**
     * Each command has three spellings. getProtocolCommand uses the first for protocol level 0,
     * the second for channel M, and the "!" form for channel S.
     */
    public enum Command {

        $CSSPD("$CSSPD","$CSSPD","!CSSPD"),
        $SYAGR("$SYAGR","$SYAGS","!SYAGS"),
        $SYDEV("$SYDEV","$SYDEV","!SYDEV"),
        $SYLED("$SYLED","$SYLED","!SYLED"),
        $SYMTP("$SYMTP","$SYMTP","!SYMTP"),
        $SYPWR("$SYPWR","$SYPWR","!SYPWR"),
        /**
         * Has no level-0 spelling, so getProtocolCommand returns an empty string for it at
         * protocol level 0.
         */
        $SYCAS("","$SYCAS","!SYCAS"),
        $TLACT("$TLACT","$TLACT","!TLACT"),
        $TLBL("$TLBL","$TLBL","!TLBL"),
        $TLCNF("$TLCNF","$TLCNF","!TLCNF"),
        $TLSTA("$TLSTA","$TLSTA","!TLSTA"),
        $TLSYN("$TLSYN","$TLSYN","!TLSYN"),
        $VERSI("$VERSI","$VERSI","!VERSI"), // version
        $WFCHN("$WFCHN","$WFCHN","!WFCHN"),
        $WFPWD("$WFPWD","$WFPWD","!WFPWD"),
        $WFSID("$WFSID","$WFSID","!WFSID"), // SSID
        $WFSLP("$WFSLP","$WFSLP","!WFSLP"),
        $WFTIM("$WFTIM","$WFTIM","!WFTIM"),
        $SPEED("$SPEED","$SPEED","!SPEED")
        ;

        /**
         * Index 0 holds the level-0 spelling, 1 the channel M spelling and 2 the channel S
         * spelling.
         */
        private final String[] versionCommand = new String[3];

        Command(String verZero, String channelMCommand, String channelSCommand) {
            versionCommand[0] = verZero;
            versionCommand[1] = channelMCommand;
            versionCommand[2] = channelSCommand;
        }
        /**
         * Reads the static protocolLevel and channelM at call time, so the result changes once a
         * version reply arrives.
         */
        public  String getProtocolCommand() {
            if (protocolLevel == 0) return versionCommand[0];
            if (channelM) return versionCommand[1];
            return versionCommand[2];
        }
        /**
         * Indexes the three spellings directly. An index outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public  String getCommandAt(int index) {
            return versionCommand[index];
        }
    }
}
