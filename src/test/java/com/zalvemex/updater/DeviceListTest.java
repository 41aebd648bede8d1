/*
 * Tests the DeviceList activity. Its list holds one bonded headset plus the key device, and
 * clicking the key's row connects through the socket shadow. After that, tvstate shows the link
 * state and tvdata shows each byte the key sends as hex. awaitUntil, which ECKeyClientTest also
 * uses, runs queued main-looper work every 20 ms for up to 10 seconds.
 */
package com.zalvemex.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.ECKeyDeviceStandIn;

/** Job 14: the device list shows the paired devices and talks to the one chosen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ECKeyDeviceStandIn.SocketShadow.class)
public class DeviceListTest {
    private ECKeyDeviceStandIn key;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("11:22:33:44:55:66");
        ((ShadowBluetoothDevice) shadowOf(headset)).setName("Headset");
        // Only the headset is set as bonded, yet the list must show two rows, the key's included.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        key = new ECKeyDeviceStandIn("00:80:25:00:00:01", "ECKey 0001");
    }

    @After
    public void tearDown() throws Exception {
        key.stop();
    }

    static void awaitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs only what is already due and does not move the looper clock, unlike
            // LoginTest.waitFor.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void choosingTheKeyConnectsAndShowsWhatItSends() throws Exception {
        DeviceList a = Robolectric.buildActivity(DeviceList.class).setup().get();
        ListView list = a.findViewById(R.id.lvdevices);
        assertEquals(2, list.getAdapter().getCount());
        // The order of the two rows is not fixed, so the key's row is found first and the headset
        // is taken to be the other one.
        int row = list.getAdapter().getItem(0).equals("ECKey 0001\n00:80:25:00:00:01") ? 0 : 1;
        assertEquals("ECKey 0001\n00:80:25:00:00:01", list.getAdapter().getItem(row));
        assertEquals("Headset\n11:22:33:44:55:66", list.getAdapter().getItem(1 - row));

        TextView state = a.findViewById(R.id.tvstate);
        TextView data = a.findViewById(R.id.tvdata);
        shadowOf(list).performItemClick(row);
        // The connecting text is set at once on the click, before the connection completes.
        assertEquals("Connecting to 00:80:25:00:00:01", state.getText().toString());
        awaitUntil(() -> state.getText().toString().equals("Connected to ECKey 0001"));
        assertTrue(key.linked());

        key.audits.add("01020304");
        key.audits.add("05060708");
        a.client.getECKeyAuditLength();
        // the key answers "080002\n"; each byte is shown in hex as it comes
        awaitUntil(() -> data.getText().length() >= 14);
        assertEquals("3038303030320A", data.getText().toString());
        // The only line the key received is 0700, the audit length command.
        assertEquals(Collections.singletonList("0700"), key.received);
    }
}
