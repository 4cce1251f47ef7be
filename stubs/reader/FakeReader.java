// Stand-in for the card reader (the Bluetooth payment terminal the extension drives), a device that
// can't be had here. It plays the terminal's side of the extension's framing on the streams that
// Robolectric gives the Bluetooth socket: every valid frame (STX, 2-digit id, SEQ digit, [response
// digit], data, ETX, LRC) is ACKed, a bad LRC gets a NAK, and it answers from what the app sent
// (amounts, currency, AIDs, requested tags). Its "card" and choices are set by the test.
package reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class FakeReader {

    /** Contains "PosMate", one of the names the extension looks for among paired devices. */
    public static final String NAME = "PosMate stand-in";
    public static final String ADDRESS = "00:11:22:33:44:55";

    /** What the card presented to the reader does once a transaction has started. */
    public enum Card {
        /** Chip card: inserted, application selected, goes online. */
        CHIP,
        /** Chip card whose holder verification is a signature. */
        CHIP_SIGNATURE,
        /** Magnetic stripe swiped. */
        SWIPE,
        /** The reader gives up after the card is inserted (48). */
        TERMINATE
    }

    private static final byte STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, NAK = 0x15, FS = 0x1C, US = 0x1F;
    /** Packets of the app that carry no response digit after SEQ. */
    private static final Set<Integer> NO_RESPONSE_DIGIT = new HashSet<>(Arrays.asList(12, 13, 14, 15, 41, 62));
    private static final int CHUNK = 1024;

    private final long serial;
    /** What it reports; after a restart, the version of the firmware uploaded before it. */
    private volatile String firmware;
    private final String aid;

    public volatile Card card = Card.CHIP;
    /** Reason sent with 48 for {@link Card#TERMINATE}. */
    public volatile int terminateReason = 2;

    private BluetoothDevice device;
    private InputStream fromApp;
    private OutputStream toApp;
    private Thread thread;
    private volatile boolean stopped;
    /** The app has sent something since the reader was (re)started. */
    private volatile boolean linkUp;

    /** Ids of the app's frames in arrival order; "s" marks a supplementary tag request. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private volatile boolean restarted;

    // what the app told the reader
    private final Map<String, String> init = new LinkedHashMap<>();
    private final Map<String, String> appData = new LinkedHashMap<>();
    private int lastSeq = 1;
    private byte[] lastFrame;
    private int nakCount;
    private final LinkedList<byte[]> script = new LinkedList<>();
    private int atc = 0;
    private String unpredictable;
    private boolean approved;
    private int stage; // 46 or 47: which batch of tags is being asked for

    // file download in progress
    private String fileName;
    private int fileSize = -1;
    private int chunkIndex;
    private ByteArrayOutputStream fileData;

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    /**
     * @param serial   serial number the reader reports (at most 8 digits)
     * @param firmware firmware version it reports
     * @param aid      the AID of the application it selects on the card; must be one of the
     *                 terminal configuration's AIDs
     */
    public FakeReader(long serial, String firmware, String aid) {
        this.serial = serial;
        this.firmware = firmware;
        this.aid = aid;
    }

    /**
     * Pairs the reader on the default adapter (switched on) under {@link #NAME} and starts it on
     * the socket the app's Bluetooth connection will get.
     */
    public BluetoothDevice pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.MISC));
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);

        this.device = device;
        attach();
        thread = new Thread(this::run, "FakeReader");
        thread.setDaemon(true);
        thread.start();
        return device;
    }

    /**
     * Switches the reader off: the link drops, and this returns once the app has closed its side
     * (or after 3 s), so no connection of the app outlives the reader.
     */
    public void stop() {
        stopped = true;
        try {
            if (toApp != null) {
                toApp.close();
            }
            if (thread != null) {
                if (linkUp) {
                    thread.join(3000);
                }
                thread.interrupt();
                thread.join(1000);
            }
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric hands out one socket for RFCOMM connections until it is reset; the reader
     * listens on that one, and on a fresh one each time the link drops.
     */
    private void attach() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        fromApp = shadowSocket.getOutputStreamSink();
        toApp = shadowSocket.getInputStreamFeeder();
        linkUp = false;
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Files the app downloaded to the reader, by their name on the reader. */
    public Map<String, byte[]> files() {
        synchronized (files) {
            return new LinkedHashMap<>(files);
        }
    }

    public boolean restarted() {
        return restarted;
    }

    private void run() {
        byte[] chunk = new byte[2048];
        while (!stopped) {
            int n;
            try {
                n = fromApp.read(chunk);
            } catch (IOException e) {
                // the app's writer is gone for the moment (no connection); wait for the next one
                if (sleep(50)) break;
                continue;
            }
            if (n < 0) {
                if (stopped) break;
                // the link dropped (the app closed it, or the restart): a fresh socket for the next connection
                buf.reset();
                fileSize = -1;
                script.clear();
                ShadowBluetoothDevice.reset();
                try {
                    attach();
                } catch (IOException e) {
                    break;
                }
                continue;
            }
            linkUp = true;
            buf.write(chunk, 0, n);
            try {
                process();
            } catch (IOException e) {
                break;
            }
        }
    }

    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return stopped;
        } catch (InterruptedException e) {
            return true;
        }
    }

    private void process() throws IOException {
        while (true) {
            byte[] data = buf.toByteArray();
            if (data.length == 0) return;
            if (fileSize >= 0) {
                if (!fileChunk(data)) return;
                continue;
            }
            int i = 0;
            while (i < data.length && data[i] != STX) {
                if (data[i] == NAK && lastFrame != null && nakCount++ < 3) {
                    send(lastFrame);
                }
                i++;
            }
            int etx = -1;
            for (int j = i + 1; j < data.length; j++) {
                if (data[j] == ETX) {
                    etx = j;
                    break;
                }
            }
            if (i >= data.length || etx < 0 || etx + 1 >= data.length) {
                keep(data, i);
                return;
            }
            byte[] frame = Arrays.copyOfRange(data, i, etx + 2);
            keep(data, etx + 2);
            byte lrc = 0;
            for (int j = 1; j <= etx - i; j++) {
                lrc ^= frame[j];
            }
            if (lrc != frame[frame.length - 1]) {
                send(new byte[]{NAK});
                continue;
            }
            send(new byte[]{ACK});
            handle(frame);
        }
    }

    private void keep(byte[] data, int from) {
        buf.reset();
        buf.write(data, from, data.length - from);
    }

    /** The app's frame: STX id(2) seq(1) [response(1)] data ETX LRC. */
    private void handle(byte[] frame) throws IOException {
        int id = (frame[1] - '0') * 10 + (frame[2] - '0');
        lastSeq = frame[3] - '0';
        if (lastSeq < 1) lastSeq = 1;
        int pos = 4;
        int response = 0;
        if (!NO_RESPONSE_DIGIT.contains(id)) {
            response = frame[pos] - '0';
            pos++;
        }
        String body = new String(frame, pos, frame.length - 2 - pos, StandardCharsets.ISO_8859_1);
        String[] fs = body.split(String.valueOf((char) FS), -1);
        boolean supplementary = response == 2;
        received.add(id + (supplementary ? "s" : ""));
        nakCount = 0;

        switch (id) {
            case 13: // stand by: answer with our stand by
                script.clear();
                reply(13, 0);
                break;
            case 15: // information: serial and firmware
                reply(15, 0, String.format(Locale.US, "%08d", serial) + firmware);
                break;
            case 12: // level 2 initialisation
                String s = fs[0];
                init.put("serial", s.substring(0, 8));
                init.put("type", s.substring(8, 10));
                init.put("country", s.substring(10, 13));
                init.put("caps", s.substring(13, 19));
                init.put("addCaps", s.substring(19, 29));
                init.put("currency", s.substring(29, 32));
                init.put("mcc", s.substring(33, 37));
                reply(12, 0, "01" + (char) FS + "00");
                break;
            case 41: // start: present the card
                startCard();
                next();
                break;
            case 49: // the app's answer to a status report
                if (response == 3) {
                    script.clear(); // cancelled on the app
                } else {
                    next();
                }
                break;
            case 42: // application data for the selected AID
                appData.put("date", fs[0].substring(0, 12));
                appData.put("type", fs[0].substring(12, 14));
                appData.put("amount", fs[0].substring(14));
                appData.put("other", fs.length > 1 ? fs[1] : "");
                appData.put("tid", fs.length > 3 && fs[3].length() >= 8 ? fs[3].substring(0, 8) : "");
                appData.put("mid", fs.length > 3 && fs[3].length() > 8 ? fs[3].substring(8) : "");
                appData.put("appVersion", fs.length > 4 && fs[4].length() >= 4 ? fs[4].substring(0, 4) : "");
                appData.put("tdol", fs.length > 10 ? fs[10] : "");
                atc++;
                unpredictable = String.format(Locale.US, "%08X", new Random().nextInt());
                stage = 46;
                // go online: AID, no advice, no gratuity, no PIN block
                reply(46, null, aid + (char) FS + "0" + (char) FS + "" + (char) FS + "" + (char) US + "");
                break;
            case 46:
                if (supplementary) {
                    reply(46, null, values(tags(body)));
                } else {
                    // the issuer's answer: result(1) issuer response(1) auth code(2)
                    approved = body.length() >= 2 && body.charAt(0) == '2' && body.charAt(1) == '1';
                    stage = 47;
                    String checks = card == Card.CHIP_SIGNATURE ? "1" : "0";
                    reply(47, null, aid + (char) FS + (approved ? "0" : "1") + "0" + checks + (char) FS + "");
                }
                break;
            case 47:
                if (supplementary) {
                    reply(47, null, values(tags(body)));
                } else if (body.startsWith("1")) {
                    // signature check required: the attendant verified it on the terminal
                    reply(54, null, "1");
                }
                break;
            case 48:
                if (supplementary) {
                    reply(48, null, values(tags(body)));
                }
                break;
            case 53: // amount for the swiped card
                appData.put("amount", fs[0]);
                reply(52, null, "0" + maskedTrack2() + (char) US + encrypted(track2()) + (char) US + ksn()
                        + (char) FS + "" + (char) FS + "" + (char) US + "");
                break;
            case 52: // the app's result for the swiped card
                if (body.startsWith("5")) {
                    // signature check: the attendant verified it on the terminal
                    reply(54, null, "1");
                }
                break;
            case 62: // file download header: name, size
                fileName = fs[0];
                fileSize = Integer.parseInt(fs[1].trim());
                chunkIndex = 0;
                fileData = new ByteArrayOutputStream();
                reply(62, null, "0");
                break;
            case 14: // restart: the link drops, the reader comes back ready for a new connection
                restarted = true;
                byte[] boot = files.get("F:\\boot");
                if (boot != null) {
                    // the uploaded firmware image ends with its version
                    String[] words = new String(boot, StandardCharsets.ISO_8859_1).trim().split("\\s+");
                    firmware = words[words.length - 1];
                }
                reply(14, 0);
                toApp.close();
                break;
            default:
                break;
        }
    }

    /** Queues what the card does after the start of a transaction. */
    private void startCard() {
        script.clear();
        script.add(frame(49, null, "A0")); // card entry prompted
        switch (card) {
            case SWIPE:
                script.add(frame(49, null, "A7")); // swiped
                script.add(frame(53, null, maskedTrack2() + (char) US + encrypted(track2()) + (char) US + ksn()));
                break;
            case TERMINATE:
                script.add(frame(49, null, "A1")); // inserted
                script.add(frame(48, null, String.format(Locale.US, "%02d", terminateReason)));
                break;
            default:
                script.add(frame(49, null, "A1")); // inserted
                script.add(frame(49, null, "B0")); // application selection
                script.add(frame(49, null, "B1"));
                script.add(frame(42, null, aid));
                break;
        }
    }

    private void next() throws IOException {
        if (!script.isEmpty()) {
            send(script.removeFirst());
        }
    }

    /** Tag ids as the app lists them: BER tags, one-byte tags padded with "00". */
    static List<String> tags(String list) {
        List<String> tags = new ArrayList<>();
        int i = 0;
        while (i + 2 <= list.length()) {
            String b = list.substring(i, i + 2);
            i += 2;
            int first = Integer.parseInt(b, 16);
            if (first == 0) continue; // padding
            StringBuilder tag = new StringBuilder(b);
            if ((first & 0x1F) == 0x1F) {
                int more;
                do {
                    String n = list.substring(i, i + 2);
                    i += 2;
                    tag.append(n);
                    more = Integer.parseInt(n, 16) & 0x80;
                } while (more != 0 && i + 2 <= list.length());
            }
            tags.add(tag.toString().toUpperCase(Locale.US));
        }
        return tags;
    }

    private String values(List<String> tags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            if (i > 0) sb.append((char) FS);
            sb.append(value(tags.get(i)));
        }
        return sb.toString();
    }

    /** The value of one tag, hex for binary and numeric tags, text for text tags. */
    String value(String tag) {
        String date = appData.containsKey("date") ? appData.get("date") : new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        switch (tag) {
            case "9F37": return unpredictable;
            case "9F36": return String.format(Locale.US, "%04X", atc);
            case "9F27": return stage == 46 ? "80" : (approved ? "40" : "00");
            case "9F26": return cryptogram();
            case "95": return "0000000000";
            case "9B": return "E800";
            case "9F39": return "05";
            case "9F33": return init.getOrDefault("caps", "");
            case "9F40": return init.getOrDefault("addCaps", "");
            case "4F":
            case "84":
            case "9F06": return aid;
            case "9F02": return pad(appData.getOrDefault("amount", "0"), 12);
            case "9F03": return pad(appData.getOrDefault("other", "0"), 12);
            case "9F09": return appData.getOrDefault("appVersion", "");
            case "82": return "1980";
            case "50": return label();
            case "8C": return "9F02069F03069F1A0295055F2A029A039C019F3704";
            case "8D": return "8A029F02069F03069F1A0295055F2A029A039C019F3704";
            case "8E": return "000000000000000042031E031F03";
            case "9F34": return card == Card.CHIP_SIGNATURE ? "1E0300" : "1F0302";
            case "9F1E": return init.getOrDefault("serial", "");
            case "9F10": return "06010A03A00000";
            case "9F16": return appData.getOrDefault("mid", "");
            case "9F1C": return appData.getOrDefault("tid", "");
            case "5F34": return "01";
            case "97": return appData.getOrDefault("tdol", "");
            case "9F1A": return pad(init.getOrDefault("country", "0"), 4);
            case "9F35": return init.getOrDefault("type", "");
            case "57": return track2().replace('=', 'D');
            case "5F2A": return pad(init.getOrDefault("currency", "0"), 4);
            case "9A": return date.substring(0, 6);
            case "9F21": return date.substring(6, 12);
            case "9F41": return String.format(Locale.US, "%08d", atc);
            case "9C": return appData.getOrDefault("type", "00");
            case "9F15": return init.getOrDefault("mcc", "");
            case "5F20": return "STAND-IN/CARDHOLDER";
            default: return "";
        }
    }

    private static String pad(String digits, int len) {
        StringBuilder sb = new StringBuilder(digits.trim());
        while (sb.length() < len) sb.insert(0, '0');
        return sb.toString();
    }

    private String label() {
        if (aid.startsWith("A000000003")) return "VISA";
        if (aid.startsWith("A000000004")) return "MASTERCARD";
        return "DEBIT";
    }

    /** PAN of the card: a brand prefix for the AID, the reader's serial, a Luhn check digit. */
    private String pan() {
        String prefix = aid.startsWith("A000000004") ? "541333" : aid.startsWith("A000000003") ? "476173" : "608000";
        String body = prefix + String.format(Locale.US, "%09d", serial % 1000000000L);
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            int d = body.charAt(body.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return body + ((10 - sum % 10) % 10);
    }

    private String track2() {
        String expiry = new SimpleDateFormat("yyMM", Locale.US).format(new Date(System.currentTimeMillis() + 3L * 365 * 24 * 3600 * 1000));
        return pan() + "=" + expiry + "201" + "0000000000";
    }

    private String maskedTrack2() {
        String t2 = track2();
        String pan = pan();
        return ";" + pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) + t2.substring(pan.length()) + "?";
    }

    private String ksn() {
        return String.format(Locale.US, "FFFF%08d%08X", serial, atc);
    }

    /** The track as the reader's key turns it into hex: a digest-derived keystream over it. */
    private String encrypted(String text) {
        byte[] key = sha256((ksn() + serial).getBytes(StandardCharsets.US_ASCII));
        byte[] in = text.getBytes(StandardCharsets.US_ASCII);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length; i++) {
            sb.append(String.format(Locale.US, "%02X", (in[i] ^ key[i % key.length]) & 0xFF));
        }
        return sb.toString();
    }

    private String cryptogram() {
        String data = value("9F02") + value("9F03") + value("9F1A") + value("95") + value("5F2A") + value("9A")
                + value("9C") + unpredictable + value("9F36") + value("9F27") + pan();
        byte[] d = sha256(data.getBytes(StandardCharsets.US_ASCII));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(String.format(Locale.US, "%02X", d[i] & 0xFF));
        return sb.toString();
    }

    private static byte[] sha256(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A file chunk: the first starts with STX and the 4-byte file length, each ends with the CRC32
     * of its bytes. Chunks follow while index * 1024 does not pass the size.
     */
    private boolean fileChunk(byte[] data) throws IOException {
        int start = 0;
        if (chunkIndex == 0) {
            // the app's ACK of our "ready" may come first
            while (start < data.length && data[start] != STX) start++;
            if (start == data.length) {
                keep(data, start);
                return false;
            }
            data = Arrays.copyOfRange(data, start, data.length);
        }
        int size = Math.min(CHUNK, fileSize - chunkIndex * CHUNK);
        int header = chunkIndex == 0 ? 5 : 0;
        if (data.length < header + size + 4) return false;
        byte[] bytes = Arrays.copyOfRange(data, header, header + size);
        long crc = 0;
        for (int i = 0; i < 4; i++) crc = (crc << 8) | (data[header + size + i] & 0xFF);
        keep(data, header + size + 4);
        CRC32 check = new CRC32();
        check.update(bytes);
        send(new byte[]{ACK});
        if (check.getValue() != crc) {
            fileSize = -1;
            reply(62, null, "6"); // bad CRC
            return true;
        }
        fileData.write(bytes);
        chunkIndex++;
        if (chunkIndex * CHUNK > fileSize) {
            files.put(fileName, fileData.toByteArray());
            fileSize = -1;
            reply(62, null, "2"); // file received
        }
        return true;
    }

    private void reply(int id, Integer response, String... data) throws IOException {
        send(frame(id, response, data));
    }

    private byte[] frame(int id, Integer response, String... data) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%02d", id)).append(lastSeq);
        if (response != null) sb.append(response);
        for (String d : data) sb.append(d);
        byte[] body = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[body.length + 3];
        frame[0] = STX;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 2] = ETX;
        byte lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) lrc ^= frame[i];
        frame[frame.length - 1] = lrc;
        return frame;
    }

    private synchronized void send(byte[] bytes) throws IOException {
        if (bytes.length > 1) lastFrame = bytes;
        toApp.write(bytes);
        toApp.flush();
    }
}
