// Stand-in for a BLE door reader, a device this machine lacks (see the class comment).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a BLE door reader, a device this machine lacks, on Robolectric's Bluetooth shadows.
 * Every 500 ms of main looper time it advertises to the scans that are on: 9 header bytes, version
 * 15 F1 (1.21), the AES-128/ECB status block under its key (status, 10 bytes data, 5-byte message
 * id), serial + 0x400000 in 3 little-endian bytes, read range. A connection gets the access-control
 * and disconnect services. An unlock write is accepted (04, else 80) when its HmacMD5 tag, the PIN's
 * first 4 bytes and the message id match; each attempt makes an audit record and a new message id.
 * It keeps link messages after an accepted unlock and hangs up on the disconnect write.
 */
public class BleReaderStandIn {
    static final UUID ACCESS = uuid16(0x2600), UNLOCK = uuid16(0x260b), AUDIT = uuid16(0x260c), PUSH = uuid16(0x260f);
    static final UUID DISCONNECT_SERVICE = UUID.fromString("20039A0C-2008-6E11-00FE-92F0C91059AA"),
            DISCONNECT = UUID.fromString("20039A0C-2008-6E11-00FE-92F0C91059AB");

    public final String serial;
    public int status;
    public int rssi = -55;
    public int readRange = -60;
    /** False for a reader that never answers a connection. */
    public boolean answersConnections = true;
    /** Link messages taken, and audit records made (in clear), as hex. */
    public final List<String> links = new ArrayList<>(), auditTrail = new ArrayList<>();

    private final byte[] key;
    private final byte[] pin;
    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertise = this::advertise;
    private final BluetoothGattService access = new BluetoothGattService(ACCESS, 0), disconnect = new BluetoothGattService(DISCONNECT_SERVICE, 0); // primary
    private long counter = System.currentTimeMillis() / 1000;
    private byte[] unlockAnswer = {0};
    private final ByteArrayOutputStream pendingAudit = new ByteArrayOutputStream();
    private boolean unlocked;

    public BleReaderStandIn(String serial, String appKeyHex, String pin, int status) {
        this.serial = serial;
        this.key = hex(appKeyHex);
        this.pin = Arrays.copyOf(hex((pin + "0000").substring(0, 8)), 4);
        this.status = status;
        int n = Integer.parseInt(serial);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("C0:FF:EE:%02X:%02X:%02X", (n >> 16) & 255, (n >> 8) & 255, n & 255));
        shadowOf(device).setName(serial);
        access.addCharacteristic(characteristic(UNLOCK, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        access.addCharacteristic(characteristic(AUDIT, BluetoothGattCharacteristic.PROPERTY_READ));
        access.addCharacteristic(characteristic(PUSH, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        disconnect.addCharacteristic(characteristic(DISCONNECT, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(advertise);
    }

    /** Powers off. */
    public void stop() {
        main.removeCallbacks(advertise);
    }

    private byte[] messageId() {
        return new byte[] {(byte) counter, (byte) (counter >> 8), (byte) (counter >> 16), (byte) (counter >> 24), 1};
    }

    private void advertise() {
        byte[] block = new byte[16];
        ByteBuffer.wrap(block).put((byte) status).position(11).put(messageId());
        int tag = Integer.parseInt(serial) + 0x400000;
        ByteBuffer record = ByteBuffer.allocate(31).put(new byte[] {2, 1, 6, 3, 3, 0x00, 0x26, 23, (byte) 0xFF, 0x15, (byte) 0xF1})
                .put(crypt(Cipher.ENCRYPT_MODE, block)).put(new byte[] {(byte) tag, (byte) (tag >> 8), (byte) (tag >> 16), (byte) readRange});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        main.postDelayed(advertise, 500);
    }

    /** On connectGatt it goes between the GATT and the phone's callback. */
    private void accept(BluetoothGatt gatt) {
        if (!answersConnections)
            return;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.addDiscoverableService(access);
        shadow.addDiscoverableService(disconnect);
        // As over the air, answers come later, on the main looper.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int st, int state) {
                main.post(() -> phone.onConnectionStateChange(g, st, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int st) {
                main.post(() -> phone.onServicesDiscovered(g, st));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int st) {
                main.post(() -> phone.onMtuChanged(g, mtu, st));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
                written(c.getUuid(), c.getValue());
                main.post(() -> phone.onCharacteristicWrite(g, c, st));
                if (c.getUuid().equals(DISCONNECT))
                    main.post(() -> shadow.notifyDisconnection(device.getAddress()));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int st) {
                byte[] answer = read(c.getUuid());
                main.post(() -> {
                    c.setValue(answer);
                    phone.onCharacteristicRead(g, c, answer, st);
                });
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(UNLOCK)) {
            byte[] block = value.length == 27 ? crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(value, 6, 22)) : new byte[16];
            boolean signed = value.length == 27 && Arrays.equals(Arrays.copyOf(crypt(0, Arrays.copyOf(value, 22)), 5), Arrays.copyOfRange(value, 22, 27));
            unlocked = signed && Arrays.equals(Arrays.copyOf(block, 4), pin) && Arrays.equals(Arrays.copyOfRange(block, 10, 15), messageId());
            unlockAnswer = new byte[] {(byte) (unlocked ? 0x04 : 0x80)};
            // Audit: event (1 granted, 2 refused), time, PIN bytes, message id, 2 spare
            byte[] event = new byte[16];
            ByteBuffer.wrap(event).put((byte) (unlocked ? 1 : 2)).putInt((int) (System.currentTimeMillis() / 1000)).put(block, 0, 4).put(block, 10, 5);
            auditTrail.add(hexOf(event));
            pendingAudit.write(crypt(Cipher.ENCRYPT_MODE, event), 0, 16);
            counter++;
        } else if (uuid.equals(PUSH) && unlocked) {
            links.add(hexOf(value));
        } else if (uuid.equals(DISCONNECT)) {
            unlocked = false;
        }
    }

    private byte[] read(UUID uuid) {
        if (uuid.equals(UNLOCK))
            return unlockAnswer;
        byte[] audit = pendingAudit.size() > 0 ? pendingAudit.toByteArray() : new byte[] {1};
        pendingAudit.reset();
        return audit;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(new byte[] {0});
        return c;
    }

    /** AES-128/ECB under the key, or for mode 0 its HmacMD5. */
    private byte[] crypt(int mode, byte[] data) {
        try {
            if (mode == 0) {
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(new SecretKeySpec(key, "HmacMD5"));
                return mac.doFinal(data);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static UUID uuid16(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x));
        return s.toString();
    }
}
