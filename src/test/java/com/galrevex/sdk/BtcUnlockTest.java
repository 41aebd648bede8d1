package com.galrevex.sdk;

import static com.galrevex.sdk.LoginTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.BtcReaderStandIn;
import standin.WebServiceStandIn;

/** Job 7: unlocking a classic-Bluetooth reader by pairing with the credential's PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtcReaderStandIn.DeviceShadow.class)
public class BtcUnlockTest {
    private WebServiceStandIn web;
    private BtcReaderStandIn reader;
    private VPError result;
    private List<VPCredential> credentials;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {GalreVexSDK.class, VPBtcManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        web = new WebServiceStandIn(0);
        GalreVexSDK.setDomainURL(web.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        web.stop();
        if (reader != null) reader.remove();
    }

    private VPError await() throws InterruptedException {
        waitFor(() -> result != null);
        VPError r = result;
        result = null;
        return r;
    }

    private VPError unlockGate(String readerPin) throws Exception {
        reader = new BtcReaderStandIn("200", readerPin);
        GalreVexSDK sdk = GalreVexSDK.getInstance(RuntimeEnvironment.getApplication());
        sdk.login(new VPUser(null, null, null, "5551234567", "secret12", 1, null), (r, c) -> { result = r; credentials = c; });
        assertEquals(0, await().code);
        VPCredential gate = credentials.get(1);
        assertEquals("200", gate.serial_number);
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.unlockReader(gate, (r, c) -> { result = r; assertSame(gate, c); }));
        return await();
    }

    @Test
    public void pairingWithTheCredentialPinUnlocks() throws Exception {
        VPError r = unlockGate("4321");
        assertEquals(r.message, 800, r.code);
        assertEquals(901, r.status);
        assertEquals(1, reader.pinChecks());
        assertEquals(Boolean.TRUE, shadowOf(reader.device).getPairingConfirmation());
    }

    @Test
    public void readerWithAnotherPinRefusesThePairing() throws Exception {
        VPError r = unlockGate("9999");
        assertEquals(r.message, 801, r.code);
        assertEquals(900, r.status);
        assertEquals(1, reader.pinChecks());
    }
}
