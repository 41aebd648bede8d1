/*
 * Static helpers for device identity and hashing. GetBluetooth and GetUUId each derive an
 * identifier once and cache it in the default SharedPreferences, and GetCleanUUID shortens the
 * cached UUID. HashChallenge and VPPeripheral both rely on bytesToHex for uppercase hex.
 */
package com.galrevex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

class Common
{
    /**
     * Maps a nibble value 0 to 15 to its uppercase hex digit.
     */
    static protected final char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * Seconds since boot, truncated by integer division; elapsedRealtime keeps counting through
     * deep sleep.
     */
    public static long getBootTime()
    {
        return SystemClock.elapsedRealtime() / 1000;
    }

    /***********************************************************
     *     GetBluetooth
     *
     *     Return: String
     **********************************************************/
    public static String GetBluetooth(Context pContext) {
        String vBtAddress = "";
        String vPreferenceKey = "SDK_DEVICE_ID";
        // Once a non-empty value is stored, it is returned unchanged and nothing below runs.
        vBtAddress = PreferenceManager.getDefaultSharedPreferences(pContext).getString(vPreferenceKey, "");
        if ("".equals(vBtAddress)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth has no adapter, and so no address of its own.
            vBtAddress = adapter == null ? null : adapter.getAddress();
            try {
                // From API 23 the adapter reports the fixed 02:00:00:00:00:00 instead of its real
                // address, so the secure setting is tried instead; exceptions there are swallowed.
                if (vBtAddress == null || (vBtAddress.compareTo("02:00:00:00:00:00") == 0 && Build.VERSION.SDK_INT >= 23)) {
                    vBtAddress = Settings.Secure.getString(pContext.getContentResolver(), "bluetooth_address");
                }
            } catch (Exception ex) {}
            try {
                if (vBtAddress == null || vBtAddress.compareTo("") == 0) {
                    vBtAddress = Settings.Secure.getString(pContext.getContentResolver(), "bluetooth_address");
                }
            } catch (Exception ex) {}

            // With no usable address, six character pairs are cut from a random UUID, skipping the
            // dash at index 8: 123e4567-e89b-... gives 12:3E:45:67:E8:9B.
            if (vBtAddress == null || vBtAddress.compareTo("02:00:00:00:00:00") == 0 || vBtAddress.compareTo("") == 0) {
                UUID uuid = UUID.randomUUID();
                String msRet = uuid.toString();
                vBtAddress = msRet.substring(0, 2) + ":" + msRet.substring(2, 4) + ":" + msRet.substring(4, 6) + ":" + msRet.substring(6, 8) + ":" + msRet.substring(9, 11) + ":" + msRet.substring(11, 13);
                vBtAddress = vBtAddress.toUpperCase();
            }

            final SharedPreferences.Editor pme = PreferenceManager.getDefaultSharedPreferences(pContext).edit();
            pme.putString(vPreferenceKey, vBtAddress);
            pme.commit();
        }

        return vBtAddress;
    }

    /***********************************************************
     *     GetUUId
     *
     *     Return: String
     **********************************************************/
    public static String GetUUId(Context pContext) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(pContext).getString("DEVICE_UUID", "");
        // Empty means nothing is stored yet, so a random UUID is generated and committed, then
        // returned by later calls.
        if(deviceId.equals(""))
        {
            UUID uuid = UUID.randomUUID();
            deviceId = uuid.toString();
            final SharedPreferences.Editor pme = PreferenceManager.getDefaultSharedPreferences(pContext).edit();
            pme.putString("DEVICE_UUID",deviceId);
            pme.commit();
        }
        return deviceId;
    }

    public static String GetCleanUUID(Context pContext) {
        String uuid = Common.GetUUId(pContext);
        uuid = uuid.replace("-","");
        uuid = uuid.replace(":","");
        // Without dashes a UUID has 32 hex characters, and the first 12 are kept:
        // 123e4567-e89b-... becomes 123e4567e89b.
        uuid = uuid.substring(0,12);
        return uuid;
    }

    /***********************************************************
     *     HashChallenge
     *
     *     Return: String
     **********************************************************/
    public static String HashChallenge(String challenge) {
        String result = "";
        byte[] hashDataBytes;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Any exception, including one from a null challenge, is swallowed and the empty
            // result is returned.
            md.update(challenge.getBytes());
            hashDataBytes = md.digest();
            result = bytesToHex(hashDataBytes);
        } catch (Exception e) {}

        return result;
    }


    /**
     * Each byte is masked to 0..255 and split into high and low nibbles, so the output is twice
     * the input length: -1 gives FF and 10 gives 0A.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length*2];
        int v;
        for ( int j=0; j<bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v>>>4];
            hexChars[j*2+1] = hexArray[v&0x0F];
        }
        return new String(hexChars);
   }

}
