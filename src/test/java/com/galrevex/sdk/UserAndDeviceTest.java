/*
 * Tests VPUser's field checks and the parameters it sends. It also tests Common's device identity:
 * the Bluetooth address it reports, including one it makes up when none is readable, and the UUID
 * with its 12-digit clean form.
 */
package com.galrevex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserAndDeviceTest {

    @Test
    public void userFieldChecks() {
        VPUser user = new VPUser("Ada", "Lovelace", "US", "5551234567", "secret12", 1, "1234");
        assertTrue(user.hasValidAuthParams());
        assertTrue(user.hasValidVerifyParams());
        assertTrue(user.hasValidAddParams());
        assertTrue(user.hasValidBluetooth());

        // Only the copy is changed. An empty sms and password, no last name and bluetooth 2 fail
        // the auth, verify, add and Bluetooth checks, yet reset still passes until the phone is
        // emptied too.
        VPUser partial = new VPUser(user);
        partial.sms = "";
        partial.last = null;
        partial.password = "";
        partial.bluetooth = 2;
        assertFalse(partial.hasValidAuthParams());
        assertFalse(partial.hasValidVerifyParams());
        assertFalse(partial.hasValidAddParams());
        assertTrue(partial.hasValidResetParams());
        assertFalse(partial.hasValidBluetooth());
        partial.phone = "";
        assertFalse(partial.hasValidResetParams());

        // Only username (taken from the phone), password and bluetooth end up in the map; the null
        // names and sms and the empty country are left out, so its size is 3.
        HashMap params = new VPUser(null, null, "", "5551234567", "secret12", 0, null).getUserParams();
        assertEquals("5551234567", params.get("username"));
        assertEquals("secret12", params.get("password"));
        assertEquals(0, params.get("bluetooth"));
        assertEquals(3, params.size());
    }

    @Test
    public void deviceIdentity() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter reports 02:00:00:00:00:00, so the address comes from the secure setting
        // instead; changing the setting afterwards has no effect because the first answer is kept.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        Settings.Secure.putString(context.getContentResolver(), "bluetooth_address", "11:22:33:44:55:66");
        assertEquals("11:22:33:44:55:66", Common.GetBluetooth(context));
        Settings.Secure.putString(context.getContentResolver(), "bluetooth_address", "AA:AA:AA:AA:AA:AA");
        assertEquals("11:22:33:44:55:66", Common.GetBluetooth(context));

        String uuid = Common.GetUUId(context);
        assertEquals(uuid, Common.GetUUId(context));
        // The clean form is the UUID's first 12 hex digits without dashes, which parse to 6 bytes.
        assertEquals(uuid.replace("-", "").substring(0, 12), Common.GetCleanUUID(context));
        assertEquals(6, VPUtils.hexStringToByteArray(Common.GetCleanUUID(context)).length);
    }

    @Test
    public void deviceIdentityWithoutAddress() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        // With no usable address, a new one is made in upper-case colon form, and it is not the
        // 02:00 value.
        String made = Common.GetBluetooth(context);
        assertTrue(made, made.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertNotEquals("02:00:00:00:00:00", made);

        // Clearing the default preferences and removing Bluetooth support checks that an address
        // is still made without any adapter.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        String withoutAdapter = Common.GetBluetooth(context);
        assertTrue(withoutAdapter, withoutAdapter.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }
}
