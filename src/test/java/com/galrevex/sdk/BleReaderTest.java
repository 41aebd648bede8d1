/*
 * Exercises BLE discovery, unlock, audits, link messages and reader status decoding of the SDK
 * against BleReaderStandIn devices and a WebServiceStandIn under Robolectric. Each test starts
 * from fresh GalreVexSDK and VPBleManager singletons with Bluetooth on and a completed login, so
 * the SDK holds credentials before any reader call. The unlock and discover helpers start an
 * operation and block in waitFor until a callback has appended to a synchronized list. Reports the
 * SDK posts afterwards are checked through web.audits and web.links.
 */
package com.galrevex.sdk;

import static com.galrevex.sdk.LoginTest.forgetInstances;
import static com.galrevex.sdk.LoginTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.BleReaderStandIn;
import standin.WebServiceStandIn;

/** The BLE side of the SDK against a stand-in door reader and the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
    /**
     * The AES key shared by the readers built here and by clear(), which decrypts what they send.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    private WebServiceStandIn web;
    private BleReaderStandIn reader;
    private GalreVexSDK sdk;
    private List<VPCredential> credentials;
    /**
     * Synchronized because the SDK's callbacks may arrive from threads other than the test's.
     */
    private final List<VPError> results = Collections.synchronizedList(new ArrayList<VPError>());
    private final List<List<VPReader>> reports = Collections.synchronizedList(new ArrayList<List<VPReader>>());
    /**
     * One callback instance, because a scan can only be stopped with the callback that started it.
     */
    private final IInternalDiscoverReadersCallback scan = reports::add;

    @Before
    public void setUp() throws Exception {
        // Dropping the singletons keeps a scan or credentials from an earlier test from leaking
        // into this one.
        forgetInstances(GalreVexSDK.class, VPBleManager.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        web = new WebServiceStandIn(0);
        GalreVexSDK.setDomainURL(web.url());
        sdk = GalreVexSDK.getInstance(RuntimeEnvironment.getApplication());
        sdk.login(new VPUser(null, null, null, "5551234567", "secret12", 1, null), (r, c) -> credentials = c);
        // The credentials from this login decide which serials unlock: 100 has one, 300 does not.
        waitFor(() -> credentials != null);
    }

    @After
    public void tearDown() {
        // Null in tests that never create a reader.
        if (reader != null)
            reader.stop();
        web.stop();
    }

    private VPError unlock(String serial) throws InterruptedException {
        // findGalreVex matches on serial number alone, so a bare credential with only the serial
        // is enough.
        VPCredential credential = new VPCredential();
        credential.serial_number = serial;
        // Remembering the count means this call's result is read even when earlier unlocks left
        // results in the list.
        int before = results.size();
        VPError started = sdk.unlockReader(credential, (e, c) -> results.add(e));
        // A failed start returns its error at once, e.g. 815 or 808, and no callback will follow.
        if (started != GalreVexSDK.RET_BT_SUCCESS)
            return started;
        waitFor(() -> results.size() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets it disconnect
        return results.get(before);
    }

    private VPReader discover() throws InterruptedException {
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.discoverReaders(true, scan));
        // The scan is left running; the reader returned is the first in the latest non-empty
        // report.
        waitFor(() -> !reports.isEmpty() && !reports.get(reports.size() - 1).isEmpty());
        return reports.get(reports.size() - 1).get(0);
    }

    /**
     * Decrypts one hex block with KEY the way VPUtils.decryptData does, so a test can read a
     * reader's status byte directly.
     */
    private static byte[] clear(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BleReaderStandIn.hex(KEY), "AES"));
        return cipher.doFinal(BleReaderStandIn.hex(hex));
    }

    // job 3
    @Test
    public void discoveryReportsTheReaderUntilStopped() throws Exception {
        reader = new BleReaderStandIn("100", KEY, "12345678", 0x42);
        VPReader found = discover();
        assertEquals("100", found.serial_number);
        assertEquals("1.21", found.firmware_version);
        assertEquals(reader.rssi, found.strength);
        assertEquals(reader.readRange, found.threshold);
        // The first clear byte of rawstatus is the status the reader was built with, 0x42.
        assertEquals(0x42, clear(found.rawstatus)[0]);
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.discoverReaders(false, scan));
        int seen = reports.size();
        // Three seconds of looper time with no new report shows stopping ended the callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(seen, reports.size());
    }

    // job 3, errors
    @Test
    public void discoveryRefusesASecondScanAStrangerAndBluetoothOff() throws Exception {
        IInternalDiscoverReadersCallback other = reports::add;
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.discoverReaders(true, scan));
        // A second start with another callback gives 811, and stopping with that callback gives
        // 813.
        assertEquals(811, sdk.discoverReaders(true, other).code);
        assertEquals(813, sdk.discoverReaders(false, other).code);
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.discoverReaders(false, scan));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(808, sdk.discoverReaders(true, scan).code);

        // With Bluetooth unsupported, BluetoothAdapter.getDefaultAdapter returns null; the manager
        // is recreated so it sees that, and both discovery and unlock give 808.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device without Bluetooth
        forgetInstances(VPBleManager.class);
        assertEquals(808, sdk.discoverReaders(true, scan).code);
        assertEquals(808, unlock("100").code);
    }

    // job 4
    @Test
    public void unlockOpensOnlyForTheRightPinAndAPresentReader() throws Exception {
        // No credential for 300, so unlock fails with 815 before any Bluetooth work.
        assertEquals(815, unlock("300").code);
        reader = new BleReaderStandIn("100", KEY, "12345678", 0);
        VPError opened = unlock("100");
        // The error message is the assertion message, so a failure shows why the reader refused.
        assertEquals(opened.message, 800, opened.code);
        assertEquals(901, opened.status);
        reader.stop();
        reader = new BleReaderStandIn("100", KEY, "87654321", 0);
        // A reader built with a different PIN refuses with 898, status 900.
        VPError refused = unlock("100");
        assertEquals(898, refused.code);
        assertEquals(900, refused.status);
        reader.stop();
        long start = System.currentTimeMillis();
        // With no reader present the unlock gives up with 805, measured at 11 s or more of wall
        // time.
        assertEquals(805, unlock("100").code);
        assertTrue(System.currentTimeMillis() - start >= 11000);
        reader = new BleReaderStandIn("100", KEY, "12345678", 0);
        // The reader is present but ignores connections, so 805 comes again, and every GATT opened
        // for it must end up closed.
        reader.answersConnections = false;
        assertEquals(805, unlock("100").code);
        List<BluetoothGatt> gatts = shadowOf(reader.device).getBluetoothGatts();
        assertFalse(gatts.isEmpty());
        assertTrue("the connection given up is closed", gatts.stream().allMatch(g -> shadowOf(g).isClosed()));
    }

    // job 5
    @Test
    public void auditOfTheUnlockReachesTheWebService() throws Exception {
        reader = new BleReaderStandIn("100", KEY, "12345678", 0);
        unlock("100");
        // The audit is posted from the main looper after the unlock, so the test waits for it.
        waitFor(() -> !web.audits.isEmpty());
        JSONObject audit = web.audits.get(0);
        assertEquals("100", audit.getString("serial"));
        assertEquals("pin-100", audit.getString("genvizpin"));
        assertEquals(reader.auditTrail.get(0), audit.getString("event"));
    }

    // job 6
    @Test
    public void linkMessagesGoToTheReaderOnce() throws Exception {
        reader = new BleReaderStandIn("100", KEY, "12345678", 0);
        unlock("100");
        waitFor(() -> !web.links.isEmpty());
        // Both messages reach the reader in order, and the web service gets the result 806 for the
        // pin id.
        assertEquals(Arrays.asList("A1B2C3D4", "0506070809"), reader.links);
        assertEquals("pin-100", web.links.get(0).getString("pin_id"));
        assertEquals(806, web.links.get(0).getInt("result"));
        // The second unlock gives 800 and pushes nothing, since the link was dropped once the
        // reader took it; waiting for the second audit makes sure that unlock has finished before
        // the counts are compared.
        assertEquals(800, unlock("100").code);
        waitFor(() -> web.audits.size() == 2);
        assertEquals(2, reader.links.size());
        assertEquals(1, web.links.size());
    }

    // job 8
    @Test
    public void discoveredReaderStatusIsDecodedOnlyWithACredential() throws Exception {
        reader = new BleReaderStandIn("100", KEY, "12345678", VPReader.READER_STATUS_HAS_AUDITS | VPReader.READER_STATUS_DOOR_LOCKED);
        // Same key but serial 300, for which the login gave no credential.
        BleReaderStandIn stranger = new BleReaderStandIn("300", KEY, "12345678", VPReader.READER_STATUS_DOOR_LOCKED);
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.discoverReaders(true, scan));
        waitFor(() -> !reports.isEmpty() && reports.get(reports.size() - 1).size() == 2);
        stranger.stop();
        // Report order is not fixed, so a sorted copy puts 100 before 300.
        List<VPReader> found = new ArrayList<>(reports.get(reports.size() - 1));
        found.sort((a, b) -> a.serial_number.compareTo(b.serial_number));
        assertEquals(VPReader.READER_STATUS_YES, found.get(0).getStatus(VPReader.READER_STATUS_DOOR_LOCKED));
        assertEquals(VPReader.READER_STATUS_NO, found.get(0).getStatus(VPReader.READER_STATUS_DOOR_CLOSED));
        assertTrue(found.get(0).hasAudits);
        // hasMessages is true because the login gave serial 100 a link.
        assertTrue(found.get(0).hasMessages);
        assertEquals("300", found.get(1).serial_number);
        // setReaderStatus decodes only with a credential's key, so 300's status stays unknown.
        assertEquals(VPReader.READER_STATUS_UNKNOWN, found.get(1).getStatus(VPReader.READER_STATUS_DOOR_LOCKED));
    }
}
