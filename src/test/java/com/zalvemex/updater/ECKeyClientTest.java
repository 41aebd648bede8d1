/*
 * Tests ECKeyClient against the ECKeyDeviceStandIn key, reached through the socket shadow. The
 * client reports states and errors as messages to handler, which records them in events and bytes.
 * connect opens a client and waits for STATE_CONNECTED. sent waits until the key's last received
 * line matches. codes checks the response and commit codes left by the last command. The tests
 * cover each command's wire line, enabling Bluetooth before connecting, reading, disconnecting and
 * closing, a requested close, and two connection errors.
 */
package com.zalvemex.updater;

import static com.zalvemex.updater.DeviceListTest.awaitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ECKeyDeviceStandIn;

/** Jobs 15 and 16: the ECKey client's commands, connecting, reading, closing and its errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ECKeyDeviceStandIn.SocketShadow.class)
public class ECKeyClientTest {
    private static final String KEY = "00:80:25:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final StringBuilder bytes = new StringBuilder();
    private ECKeyDeviceStandIn key;
    private ECKeyClient client;

    /** Keeps each event as "state:N" or "error:N"; takes each byte the client has ready. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add((msg.what == ECKeyClient.CALLBACK_EVENT_ID_STATE_ERROR ? "error:" : "state:") + msg.obj);
            if (msg.what == ECKeyClient.CALLBACK_EVENT_ID_STATE_CHANGED && (Integer) msg.obj == ECKeyClient.STATE_DATA_BYTE_READY) {
                // The (byte) cast keeps the low eight bits of getDataByte's value; for the ASCII
                // answer lines here, the char is that character.
                bytes.append((char) (byte) client.getDataByte());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        key = new ECKeyDeviceStandIn(KEY, "ECKey 0001");
    }

    @After
    public void tearDown() throws Exception {
        key.stop();
    }

    /**
     * open only starts the connection; completion shows up as a STATE_CONNECTED message on the
     * main looper.
     */
    private void connect(String address) throws InterruptedException {
        client = new ECKeyClient(app, address, handler);
        client.open();
        awaitUntil(() -> events.contains("state:" + ECKeyClient.STATE_CONNECTED));
    }

    private void sent(String line) throws InterruptedException {
        // Only the latest line counts, so a command is taken as sent once it is the last line the
        // key received.
        awaitUntil(() -> key.received.size() > 0 && key.received.get(key.received.size() - 1).equals(line));
    }

    private void codes(String response, String commit) {
        assertEquals(response, client.getECKeyCurrentCommandResponseCode());
        assertEquals(commit, client.getECKeyCurrentCommandCommitCode());
    }

    /** Job 15: each command writes its line; the ones with answers set their codes; each answer line is a packet. */
    @Test
    public void commandsWriteTheirLinesAndSetTheirCodes() throws Exception {
        connect(KEY);
        key.audits.addAll(Arrays.asList("A0", "A1", "A2"));
        client.read();
        client.getECKeyAuditHistory(1, 2);
        // Three STATE_DATA_COMPLETED events must arrive, and the last packet kept must equal the
        // commit code.
        awaitUntil(() -> events.stream().filter(("state:" + ECKeyClient.STATE_DATA_COMPLETED)::equals).count() == 3);
        assertEquals(client.getECKeyCurrentCommandCommitCode(), client.getCurrentDataPacket());
        client.getECKeyAuditHistory(10, 300);
        // The start and end indices go out as four lowercase hex digits each, so 10 becomes 000a
        // and 300 becomes 012c.
        sent("0901000a012c");
        codes("0A01", "0A00");
        client.clearECKeyAuditHistory();
        sent("0503");
        // Clearing history leaves the commit code as "", while the configuration update below
        // leaves it null, so the two commands set it differently.
        codes("0602", "");
        client.getECKeyPairedDevices();
        sent("0B00");
        codes("0C01", "0C00");
        client.updateDeviceConfiguration(ECKeyCommands.ECKEY_CONFIGURATION_MAKE_USER_BY_ADDRESS, "A1B2C3D4E5F6");
        sent("0D12A1B2C3D4E5F6");
        codes("0E12", null);
        client.getECKeySettings("00");
        sent("0100");
        // The settings commands are checked only for their lines, not their codes.
        client.setECKeySettings("05", "01");
        sent("030501");
        client.getECKeyAuditLength();
        sent("0700");
        // 0x10001 and 0x1ffff go out as 0001 and ffff, so only their low 16 bits are kept.
        client.getECKeyAuditHistory(0x10001, 0x1ffff);
        sent("09010001ffff");
        // The full list shows every command sent once, in call order, starting with the first
        // audit request as 090100010002.
        assertEquals(Arrays.asList("090100010002", "0901000a012c", "0503", "0B00", "0D12A1B2C3D4E5F6", "0100", "030501", "0700", "09010001ffff"), key.received);
        // The configuration update also adds its address to the key's paired devices.
        assertEquals(Arrays.asList("A1B2C3D4E5F6"), key.pairedDevices);
    }

    /** Job 16: Bluetooth off is enabled and the client connects on STATE_ON; it reads, disconnects, closes. */
    @Test
    public void connectsOnceBluetoothIsOnThenReadsDisconnectsAndCloses() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        client = new ECKeyClient(app, KEY, handler);
        client.open();
        // With Bluetooth off, open() must enable the adapter, which the shadow reports as enabled
        // at once.
        assertTrue("enable() asked for", adapter.isEnabled());
        // Even after 1.5 s and an idle pass, the client has only entered STATE_LISTEN and has not
        // linked, because it waits for the STATE_ON broadcast sent next.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("state:" + ECKeyClient.STATE_LISTEN), events);
        assertFalse(key.linked());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        awaitUntil(() -> events.contains("state:" + ECKeyClient.STATE_CONNECTED));
        assertTrue(key.linked());
        assertEquals("ECKey 0001", client.getDeviceName());

        key.settings.put("05", "01");
        client.read();
        client.getECKeySettings("05");
        awaitUntil(() -> bytes.indexOf("\n") >= 0);
        assertEquals("020501\n", bytes.toString());

        client.disconnect();
        assertFalse(key.linked());
        // disconnect drops the link but keeps the device name; only close clears the name and ends
        // in STATE_CLOSED.
        assertEquals("ECKey 0001", client.getDeviceName());
        client.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state:" + ECKeyClient.STATE_CLOSED, events.get(events.size() - 1));
        assertEquals(ECKeyClient.STATE_CLOSED, client.getState());
        assertNull(client.getDeviceName());
    }

    /** Job 16: a requested close closes the socket, lets its wait dialog go and tells the caller. */
    @Test
    public void requestedCloseClosesAndTellsTheCaller() throws Exception {
        connect(KEY);
        List<Object> closed = new ArrayList<>();
        client.requestClose(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                closed.add(msg.obj);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(key.linked());
        // The latest dialog, the wait dialog from requestClose, must no longer be showing after
        // the close.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The caller's handler gets exactly one message, and its obj is STATE_CLOSED.
        assertEquals(Arrays.asList(ECKeyClient.STATE_CLOSED), closed);
        assertEquals(ECKeyClient.STATE_CLOSED, client.getState());
    }

    /** Job 16: a bad address is error 3; a key that does not answer the connection is error 4. */
    @Test
    public void badAddressAndFailedConnectionAreErrors() throws Exception {
        client = new ECKeyClient(app, "00:80:25:00:00:0x", handler);
        client.open();
        shadowOf(Looper.getMainLooper()).idle();
        // The address ends in 0x, which is not valid hex, so the address error follows right after
        // STATE_CONNECTING.
        assertEquals(Arrays.asList("state:" + ECKeyClient.STATE_LISTEN, "state:" + ECKeyClient.STATE_CONNECTING,
                "error:" + ECKeyClient.ERROR_BLUETOOTH_NOT_VALID_BLUETOOTH_ADDRESS), events);
        // The test only needs this call not to throw.
        client.disconnect(); // no socket to close

        events.clear();
        key.refuseConnections();
        client = new ECKeyClient(app, KEY, handler);
        client.open();
        // The key refuses the connection, so the client ends in STATE_ERROR with the
        // connection-failed error and never reports STATE_CONNECTED.
        awaitUntil(() -> events.contains("error:" + ECKeyClient.ERROR_BLUETOOTH_CONNECTION_FAILED));
        assertEquals(ECKeyClient.STATE_ERROR, client.getState());
        assertFalse(events.contains("state:" + ECKeyClient.STATE_CONNECTED));
    }
}
