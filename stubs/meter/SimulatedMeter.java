package meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a medical meter (not part of the app): a simulated meter of one model, loaded from
 * stubs/meter/meters.txt, that connects to the app's listening Bluetooth socket, or is dialled by the app (Robolectric's
 * shadow sockets), or as a BLE meter advertises and takes the app's GATT link (Robolectric's shadow GATT), and answers
 * each request frame of the meter protocol with the reply computed from the records it holds. It forgets its records
 * when told to clear them, and says nothing to a frame it does not know or whose checksum is wrong.
 *
 * Frames as the protocol gives them: request 0x51, command, d0..d3, 0xA3, checksum; reply 0x51,
 * command, d0..d3, 0xA5, checksum (storage records 0x71/0x77: 34/40 values); checksum = low byte
 * of the sum of the values before it; two-byte numbers little-endian.
 */
public class SimulatedMeter {

    public static final String DATA_FILE = "stubs/meter/meters.txt";

    public static class Record {
        public final Calendar time = Calendar.getInstance();
        public final String[] values;

        Record(String text) throws Exception {
            String[] parts = text.trim().split(" ");
            time.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(parts[0] + " " + parts[1]));
            values = new String[parts.length - 2];
            System.arraycopy(parts, 2, values, 0, values.length);
        }

        public int value(int i) {
            return Integer.parseInt(values[i]);
        }
    }

    public final String name;
    public final String address;
    public final String projectCode;
    public final String serial;
    public final String kind;
    public final List<Record> records = new ArrayList<>();
    /** A reply to this command goes out with a wrong checksum. */
    public int corruptCommand = -1;

    public SimulatedMeter(String line) throws Exception {
        String[] fields = line.split("\\|");
        name = fields[0];
        address = fields[1];
        projectCode = fields[2];
        serial = fields[3];
        kind = fields[4];
        if (fields.length > 5) {
            for (String record : fields[5].split(";")) {
                records.add(new Record(record));
            }
        }
    }

    /** The meter of the data file with this Bluetooth name. */
    public static SimulatedMeter load(String name) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(DATA_FILE))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(name + "|")) {
                    return new SimulatedMeter(line);
                }
            }
        }
        throw new IllegalArgumentException("No simulated meter " + name);
    }

    public BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Connects to the app's listening server socket, then answers on that link on a thread of its
     * own; a scale sends its reading at once.
     */
    public void connectTo(BluetoothServerSocket serverSocket) throws IOException {
        answerOn(shadowOf(serverSocket).deviceConnected(device()));
    }

    /** Answers on a link to this meter, one it made or one the app opened to it. */
    public void answerOn(BluetoothSocket socket) throws IOException {
        final InputStream in = shadowOf(socket).getOutputStreamSink();
        final OutputStream out = shadowOf(socket).getInputStreamFeeder();
        if (kind.equals("weight")) {
            pushWeight(out);
        }
        Thread pump = new Thread("SimulatedMeter " + name) {
            @Override
            public void run() {
                try {
                    while (true) {
                        int[] request = readFrame(in);
                        int[] reply = respond(request);
                        if (reply != null) {
                            for (int value : reply) {
                                out.write(value);
                            }
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    // the link is gone
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * As a BLE meter: advertises to the app's LE scan; the GATT link the app then opens offers one service, whose
     * notifying characteristic carries the reply to each frame written to its writable one.
     */
    public void advertise() {
        BluetoothDevice device = device();
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
                    app.onConnectionStateChange(link, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt link, int status) {
                    app.onServicesDiscovered(link, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor written, int status) {
                    app.onDescriptorWrite(link, written, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic written, int status) {
                    byte[] bytes = shadowOf(link).getLatestWrittenBytes();
                    int[] request = new int[bytes.length];
                    for (int i = 0; i < bytes.length; i++) {
                        request[i] = bytes[i] & 0xFF;
                    }
                    int[] reply = respond(request);
                    if (reply != null) {
                        byte[] frame = new byte[reply.length];
                        for (int i = 0; i < reply.length; i++) {
                            frame[i] = (byte) reply[i];
                        }
                        notify.setValue(frame);
                        app.onCharacteristicChanged(link, notify);
                    }
                }
            });
            shadowOf(gatt).notifyConnection(address);
        });
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    static int[] readFrame(InputStream in) throws IOException {
        int start;
        while ((start = in.read()) != 0x51) {
            if (start < 0) {
                throw new IOException("closed");
            }
        }
        int command = in.read();
        int[] frame = new int[command == 0x71 || command == 0x77 ? 7 : 8];
        frame[0] = start;
        frame[1] = command;
        for (int i = 2; i < frame.length; i++) {
            frame[i] = in.read();
        }
        return frame;
    }

    static int checksum(int[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i];
        }
        return sum & 0xFF;
    }

    /** The reply to one request frame, or null when the meter stays silent. */
    public synchronized int[] respond(int[] request) {
        if (checksum(request, request.length - 1) != request[request.length - 1]) {
            return null;
        }
        int command = request[1];
        int index = request[2] + (request[3] << 8);
        int[] data = new int[4];
        switch (command) {
            case 0x22: // wake-up (d0 0) or project-code query (d0 1)
                if (request[2] == 1) {
                    data = projectCodeData();
                }
                break;
            case 0x24:
                data = projectCodeData();
                break;
            case 0x25:
                data = index < records.size() ? timeData(records.get(index)) : data;
                break;
            case 0x26:
                data = index < records.size() ? valueData(records.get(index)) : data;
                break;
            case 0x27: // serial, second half
                data = serialData(8);
                break;
            case 0x28: // serial, first half
                data = serialData(0);
                break;
            case 0x2B:
                data = new int[] { records.size() & 0xFF, records.size() >> 8, 0, 0 };
                break;
            case 0x33: // set the clock: the meter echoes the time it takes
                data = new int[] { request[2], request[3], request[4], request[5] };
                break;
            case 0x46: // status: 1 = idle, nothing being measured
                data[0] = 1;
                break;
            case 0x52: // clear the memory
                records.clear();
                data[0] = request[2];
                break;
            case 0x71: // 0x02, then the index
            case 0x77:
                index = request[3] + (request[4] << 8);
                return storageRecord(command, index < records.size() ? records.get(index) : null);
            default: // 0x50 (power off) and anything unknown get no reply
                return null;
        }
        return reply(command, data);
    }

    int[] reply(int command, int[] data) {
        return seal(new int[] { 0x51, command, data[0], data[1], data[2], data[3], 0, 0 });
    }

    /** Writes the end value and the checksum (a wrong one for corruptCommand). */
    int[] seal(int[] frame) {
        frame[frame.length - 2] = 0xA5;
        frame[frame.length - 1] = checksum(frame, frame.length - 1) + (frame[1] == corruptCommand ? 1 : 0) & 0xFF;
        return frame;
    }

    int[] projectCodeData() {
        int code = Integer.parseInt(projectCode, 16);
        return new int[] { code & 0xFF, code >> 8, 1, 0 };
    }

    int[] serialData(int from) {
        int[] data = new int[4];
        for (int i = 0; i < 4; i++) {
            data[3 - i] = Integer.parseInt(serial.substring(from + 2 * i, from + 2 * i + 2), 16);
        }
        return data;
    }

    /** d0 day and month, d1 year and month, d2 minute and flags, d3 hour and flags. */
    int[] timeData(Record record) {
        Calendar t = record.time;
        int month = t.get(Calendar.MONTH) + 1;
        int minute = t.get(Calendar.MINUTE);
        int hour = t.get(Calendar.HOUR_OF_DAY);
        switch (kind) {
            case "glucose":
                hour |= testType(record.values[0]) << 6;
                break;
            case "pressure":
                minute |= record.value(4) << 6;
                hour |= record.value(5) << 7;
                break;
            case "temperature":
                minute |= (record.value(0) & 3) << 6;
                hour |= (record.value(0) >> 2) << 7;
                break;
        }
        return new int[] { (month & 7) << 5 | t.get(Calendar.DAY_OF_MONTH), (t.get(Calendar.YEAR) - 2000) << 1 | month >> 3, minute, hour };
    }

    static int testType(String name) {
        return Arrays.asList("General", "AC", "PC", "QC").indexOf(name);
    }

    int[] valueData(Record record) {
        switch (kind) {
            case "glucose":
                return new int[] { record.value(1) & 0xFF, record.value(1) >> 8, 0, 0 };
            case "pressure": // systolic, mean, diastolic, pulse
                return new int[] { record.value(0), record.value(2), record.value(1), record.value(3) };
            case "temperature":
                return new int[] { record.value(1) & 0xFF, record.value(1) >> 8, record.value(2) & 0xFF, record.value(2) >> 8 };
            default:
                return new int[4];
        }
    }

    int[] storageRecord(int command, Record record) {
        int[] frame = new int[command == 0x71 ? 34 : 40];
        frame[0] = 0x51;
        frame[1] = command;
        if (record != null) {
            System.arraycopy(timeData(record), 0, frame, 2, 4);
            frame[6] = record.value(0);
            frame[7] = record.value(1);
        }
        return seal(frame);
    }

    /** A scale's reading: '3' and its profile, then 'U' and the measurement (0xFF = no value). */
    void pushWeight(OutputStream out) throws IOException {
        Record r = records.get(0);
        int[] frame = new int[] { '3', r.value(0), r.value(1), r.value(2), r.value(3),
                'U', r.value(4) >> 8, r.value(4) & 0xFF, r.value(5) >> 8, r.value(5) & 0xFF, r.value(6) >> 8, r.value(6) & 0xFF,
                0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
        for (int value : frame) {
            out.write(value);
        }
        out.flush();
    }
}
