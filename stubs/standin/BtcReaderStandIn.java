/**
 * Stands in for a classic-Bluetooth GalreVex door reader, which this machine lacks. The reader has
 * a serial and a PIN, and sits at 00:1C:3E: + hex(serial + 0x400000). When the phone starts
 * bonding with it (createBond), it raises the pairing request, checks the PIN that the phone gives
 * with setPin against its own, and then goes BONDING to BONDED, or BONDING to NONE on a wrong PIN,
 * each change sent as the system's ACTION_BOND_STATE_CHANGED broadcast.
 * Tests register {@link DeviceShadow} with @Config(shadows = BtcReaderStandIn.DeviceShadow.class):
 * Robolectric's own createBond only flips a flag and sends nothing.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BtcReaderStandIn {
    private static final Map<String, BtcReaderStandIn> READERS = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    private final byte[] pin;
    private volatile int pinChecks;

    public BtcReaderStandIn(String serial, String pin) {
        String hex = Integer.toHexString(Integer.parseInt(serial) + 0x400000).toUpperCase();
        String address = "00:1C:3E:" + hex.substring(0, 2) + ":" + hex.substring(2, 4) + ":" + hex.substring(4, 6);
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.pin = pin.getBytes();
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("GalreVex " + serial);
        READERS.put(address, this);
    }

    /** How many PINs the reader has been given. */
    public int pinChecks() {
        return pinChecks;
    }

    public void remove() {
        READERS.remove(device.getAddress(), this);
    }

    private void bondingStarted() {
        setBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        RuntimeEnvironment.getApplication().sendBroadcast(request);
    }

    private void pinGiven(byte[] given) {
        pinChecks++;
        boolean right = Arrays.equals(pin, given);
        later(() -> setBondState(right ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE,
                BluetoothDevice.BOND_BONDING));
    }

    private void setBondState(int state, int previous) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(state);
        Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
    }

    /** The radio answers after the call that started it has returned, on the main thread. */
    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** BluetoothDevice calls that reach a registered reader go to it; others work as Robolectric's. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice self;

        @Implementation
        @Override
        protected boolean createBond() {
            BtcReaderStandIn reader = READERS.get(self.getAddress());
            if (reader == null) {
                return super.createBond();
            }
            if (getBondState() != BluetoothDevice.BOND_NONE) {
                return false;
            }
            setBondState(BluetoothDevice.BOND_BONDING);
            later(reader::bondingStarted);
            return true;
        }

        @Implementation
        @Override
        protected boolean setPin(byte[] pin) {
            super.setPin(pin);
            BtcReaderStandIn reader = READERS.get(self.getAddress());
            if (reader != null && getBondState() == BluetoothDevice.BOND_BONDING) {
                reader.pinGiven(pin);
            }
            return true;
        }
    }
}
