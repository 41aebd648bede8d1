package com.galrevex.sdk;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex and crypto helpers for the reader messages: AES-128 on single 16-byte blocks without
 * padding, and the keyed MD5 that signs an unlock.
 */
class VPUtils
{
    /**
     * Two hex characters a byte: "0AFF" gives {0x0A, (byte)0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The AES cipher of one 16-byte block; null when the key or block does not fit.
     */
    public static byte[] encryptData(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The clear text of one hex block as hex; null when the key or block does not fit.
     */
    public static String decryptData(String keyHex, String blockHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexStringToByteArray(keyHex), "AES"));
            return Common.bytesToHex(cipher.doFinal(hexStringToByteArray(blockHex)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * HmacMD5 of data under key, as hex; "" when it cannot be computed.
     */
    public static String getMD5Hash(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return Common.bytesToHex(mac.doFinal(data));
        } catch (Exception e) {
            return "";
        }
    }
}
