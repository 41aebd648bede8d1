/*
 * Wraps one BLE scan result from a reader. The constructor copies the device, record, signal
 * strength and name, then parseScan reads the version, raw status and threshold from the
 * advertisement bytes. parseAdvertisement, given a key, decrypts the middle block and fills
 * status, message ID, serial number and read range. Both methods turn the record into hex, drop
 * the first 18 hex characters and need at least 44 after that.
 */
package com.galrevex.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

class VPPeripheral
{
    public BluetoothDevice  _device         = null;
    public ScanResult       _scan           = null;
    public ScanRecord       _record         = null;
    public int              _rssi           = 0;
    public int              _thresh         = 0;
    public byte[]           _bytes          = null;
    public String           _name           = null;
    public String           _version        = null;
    public String           _rawstatus      = null;
    public long             _last           = 0;

    // Parsed Data
    private String mfgId                    = null;
    private String sigDigest                = null;
    private String statusData               = null;
    private String encryptedStatusData      = null;
    private String status                   = null;
    public  String messageID                = null;

    // Firmware Specific Values
    public Integer fwMajorVersion           = 0;
    public Integer fwMinorVersion           = 0;
    public Integer fwSerialNumber           = 0;
    public Integer fwReadRange              = 0;

    public VPPeripheral(ScanResult scan)
    {
        _scan           = scan;
        _device         = scan.getDevice();
        _record         = scan.getScanRecord();
        _rssi           = scan.getRssi();
        _name           = _device.getName();
        // Without a scan record, _bytes stays null and both parse methods return without changing
        // any field.
        _bytes          = (_record != null) ? _record.getBytes() : null;
        parseScan();
    }

    public void parseScan()
    {
        if (_bytes == null)
        {
            return;
        }
        String base = Common.bytesToHex(_bytes);
        if (base == null || base.length() < 18)
        {
            return;
        }
        base = base.substring(18);
        base = base.replace(" ", "");
        if (base.length() < 44)
        {
            return;
        }

        // After the prefix, chars 0-4 hold the version octet, 4-36 the raw status and 42-44 the
        // threshold byte.
        String octet = base.substring(0, 4);
        setVersion(octet);

        _rawstatus  = base.substring(4, 36);
        _thresh     = Integer.parseInt(base.substring(42, 44), 16);

        // The threshold byte is signed: hex C4 is 196, which becomes 196 - 256 = -60.
        if(_thresh > 127)
        {
            _thresh = _thresh -256;
        }
    }

    public void parseAdvertisement(String key)
    {
        String octet = null;
        if (_bytes == null)
        {
            return;
        }
        String base = Common.bytesToHex(_bytes);
        if (base == null || base.length() < 18)
        {
            return;
        }
        base = base.substring(18);
        base = base.replace(" ", "");
        if (base.length() < 44)
        {
            return;
        }
        String toDecrypt = "";
        String cleartext = "";
        int chunkloc = 0;

        // Get the type of advertisement
        mfgId = base.substring(chunkloc, chunkloc + 4);
        setVersion(mfgId);
        chunkloc	+= 4;

        // Decrypt the contents of the advertisement
        toDecrypt 			    = base.substring(chunkloc, chunkloc+32);
        encryptedStatusData     = toDecrypt.substring(0, 22);
        chunkloc                += 32;

        // Get the signature contents
        sigDigest   = base.substring(chunkloc, chunkloc + 8);
        cleartext   = VPUtils.decryptData(key, toDecrypt);
        // The cleartext must have at least 32 characters: status at 0-2, statusData at 2-22 and
        // messageID at 22-32. Otherwise all three keep their previous values.
        if (cleartext == null || cleartext.length() < 32)
        {
            return;
        }
        chunkloc    = 0;

        // Get the data from the advertisement
        status      = cleartext.substring(chunkloc, chunkloc+2);
        chunkloc    += 2;
        statusData  = cleartext.substring(chunkloc, chunkloc+20);
        chunkloc    += 20;
        messageID   = cleartext.substring(chunkloc, chunkloc+10);

        // Get the SerialNumber
        octet = this.sigDigest.substring(0, 6);
        // The first three bytes are little-endian: 3A0040 reads as 0x40003A = 4194362, and
        // subtracting 4194304 (0x400000) gives serial 58. VPBtcManager.getBDAddress adds the same
        // offset back.
        fwSerialNumber = Integer.parseInt(octet.substring(4,6)+octet.substring(2,4)+octet.substring(0,2), 16) - 4194304;

        Log.d("GALREVEX_SDK", "IN  << Reader " + fwSerialNumber + " at " + messageID);
        
        // Read Range
        fwReadRange = Integer.parseInt(this.sigDigest.substring(6, 8), 16);

        // Sign the read range int
        if(fwReadRange > 127)
        {
            fwReadRange = fwReadRange - 256;
        }

        // Minor versions below 16 get a fixed read range
        if(fwMinorVersion < 16)
        {
            // fwMinorVersion was set by setVersion(mfgId) above, so that call must stay before
            // this check.
            fwReadRange = -100;
        }
    }

    private void setVersion(String octet)
    {
        boolean valid   = false;
        String highval  = octet.substring(2, 4);
        // The second byte minus 240 gives the major version, and only F1 (major 1) is accepted:
        // octet 14F1 gives 1.20, while any other value resets the version to 1.21.
        this.fwMajorVersion  = Integer.parseInt(highval, 16) - 240;

        if(fwMajorVersion == 1)
        {
            String lowval = octet.substring(0, 2);
            this.fwMinorVersion = Integer.parseInt(lowval, 16);
            valid		= true;
        }

        if(valid == false)
        {
            this.fwMajorVersion  = 1;
            this.fwMinorVersion  = 21;
        }

        this._version = this.fwMajorVersion.toString() + "." + this.fwMinorVersion.toString();
    }
}
