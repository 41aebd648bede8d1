/*
 * Tests unlocking a classic-Bluetooth reader through GalreVexSDK. Each test signs in against a
 * local web service, takes the second credential (serial "200") and calls unlockReader on a reader
 * whose PIN and starting bond state the test sets. unlockGate chains the sign-in and the unlock.
 * unlock waits for the callback through await, which polls the main looper via LoginTest.waitFor
 * and then clears result, so the next await needs a fresh callback. After each finished unlock the
 * test checks that no ACTION_BOND_STATE_CHANGED receiver is still registered.
 */
package com.galrevex.sdk;

import static com.galrevex.sdk.LoginTest.forgetInstances;
import static com.galrevex.sdk.LoginTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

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
    private GalreVexSDK sdk;
    private VPCredential gate;

    @Before
    public void setUp() throws Exception {
        // Dropping both singletons makes getInstance build new ones, so nothing kept by an earlier
        // test's instances carries over.
        forgetInstances(GalreVexSDK.class, VPBtcManager.class);
        web = new WebServiceStandIn(0);
        GalreVexSDK.setDomainURL(web.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        web.stop();
        // reader is set only once unlockGate has run, so a test that failed earlier leaves it
        // null.
        if (reader != null) reader.remove();
    }

    private VPError await() throws InterruptedException {
        waitFor(() -> result != null);
        VPError r = result;
        result = null;
        return r;
    }

    /** Signs in and unlocks the gate reader in the given bond state; whilePending runs before the result. */
    private VPError unlockGate(String readerPin, int bondState, Runnable whilePending) throws Exception {
        reader = new BtcReaderStandIn("200", readerPin);
        shadowOf(reader.device).setBondState(bondState);
        sdk = GalreVexSDK.getInstance(RuntimeEnvironment.getApplication());
        // Sign-in must succeed with code 0 before any unlock is tried; the callback stores both
        // the error and the credential list.
        sdk.login(new VPUser(null, null, null, "5551234567", "secret12", 1, null), (r, c) -> { result = r; credentials = c; });
        assertEquals(0, await().code);
        // Index 1 is the credential for serial "200", the reader built above.
        gate = credentials.get(1);
        assertEquals("200", gate.serial_number);
        return unlock(whilePending);
    }

    private VPError unlock(Runnable whilePending) throws Exception {
        VPError started = sdk.unlockReader(gate, (r, c) -> { result = r; assertSame(gate, c); });
        // When unlockReader refuses at once, its error is returned as is, and both whilePending
        // and the receiver check are skipped.
        if (started != GalreVexSDK.RET_BT_SUCCESS)
            return started;
        whilePending.run();
        VPError r = await();
        // Whatever the outcome, the pairing receiver must already be unregistered by the time the
        // callback has run.
        assertFalse("pairing receiver left registered", shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
        return r;
    }

    @Test
    public void pairingWithTheCredentialPinUnlocks() throws Exception {
        VPError r = unlockGate("4321", BluetoothDevice.BOND_NONE, () -> {});
        // With a matching PIN the result is code 800 and status 901, the PIN is checked exactly
        // once, and the pairing is confirmed.
        assertEquals(r.message, 800, r.code);
        assertEquals(901, r.status);
        assertEquals(1, reader.pinChecks());
        assertEquals(Boolean.TRUE, shadowOf(reader.device).getPairingConfirmation());
    }

    /** Another device pairing meanwhile gets no PIN and is no unlock. */
    @Test
    public void readerWithAnotherPinRefusesThePairing() throws Exception {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The reader's PIN 9999 does not match, so the result is 801/900; broadcasts for another
        // device arrive while the unlock is pending and must leave that device without a PIN.
        VPError r = unlockGate("9999", BluetoothDevice.BOND_NONE, () -> {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        });
        assertEquals(r.message, 801, r.code);
        assertEquals(900, r.status);
        assertEquals(1, reader.pinChecks());
        assertNull(shadowOf(other).getPin());
    }

    /** A bond request that the adapter refuses fails at once, and leaves no unlock in progress. */
    @Test
    public void refusedBondRequestFailsAndLeavesNoUnlockInProgress() throws Exception {
        VPError r = unlockGate("4321", BluetoothDevice.BOND_BONDING, () -> {});
        assertEquals(r.message, 898, r.code);
        // Moving the reader back to BOND_NONE and unlocking the same credential again gives 800,
        // which needs the failed attempt to have ended its in-progress state.
        shadowOf(reader.device).setBondState(BluetoothDevice.BOND_NONE);
        assertEquals(800, unlock(() -> {}).code);
    }
}
