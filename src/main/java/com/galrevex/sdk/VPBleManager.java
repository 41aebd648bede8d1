/*
 * Runs the Bluetooth LE side of the SDK through one shared manager: it scans for readers
 * advertising the access-control service, connects over GATT to the reader whose advertised name
 * matches the current credential's serial number, and writes a signed, encrypted unlock message.
 * The GATT callback then chains its own steps: service discovery, MTU request, unlock write,
 * unlock read-back, optional link-message pushes, audit-trail polling and a final disconnect byte.
 * A main-looper handler runs scanLooper about once a second to enforce the unlock timeout, restart
 * a stalled scan, report recently seen readers during discovery, and tear everything down once
 * neither unlocking nor scanning. Callers begin with startUnlock or startDiscovery, and results
 * come back through the stored callbacks, not through return values.
 */
package com.galrevex.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@TargetApi(21)
class VPBleManager
{
    /**
     * A reader is included in a discovery report only if an advertisement from it arrived within
     * this many milliseconds.
     */
    private static final int SCAN_LAST_SEEN = 2500;
    /**
     * Interval in milliseconds between scanLooper passes, also used as the pause before re-reading
     * an audit trail that reads "00".
     */
    private static final int SCAN_LOOP_DELAY = 1000;
    /**
     * If no scan result has arrived for longer than this many milliseconds, scanLooper stops and
     * restarts the scan.
     */
    private static final int SCAN_LOOP_MISSING = 5500;
    /**
     * An unlock that has no usable connection this many milliseconds after startUnlock accepted it
     * is failed with code 805.
     */
    private static final int SCAN_LOOP_TIMEOUT = 11000;
    /**
     * Created on the first getInstance call; the scan callback and scanLooper reach the manager
     * through this field.
     */
    private static VPBleManager instance = null;

    private IInternalBLECallback m_BluetoothCallback;
    private IInternalDiscoverReadersCallback m_DiscoveryCallback;
    private GalreVexSDK m_DiscoverySDK;
    /**
     * Set when an unlock times out or discovery is stopped by hand; it keeps scan results from
     * starting a connection and makes onMtuChanged disconnect instead of writing. startUnlock
     * clears it.
     */
    private boolean m_aborting;
    private Handler m_currentHandler;
    private InternalLink m_currentLink;
    /**
     * Hex link messages split on commas; set to null right after the last one is queued, which is
     * how the write callback knows to report link completion.
     */
    private String [] m_currentMessages;
    private VPPeripheral m_currentPeripheral;
    /**
     * Time value written as the ten-digit field of the unlock message.
     */
    private long m_currentTime;
    private String m_currentUUID;
    private InternalGalreVex m_currentGalreVex;
    /**
     * Choose the disconnect byte written after the audit trail; deallocConnect clears both, so
     * each setting lasts for one connection only.
     */
    public boolean m_forceAdmin;
    public boolean m_forceReset;
    /**
     * Ensures onUnlockStatus fires at most once per attempt; every path that reports a status sets
     * it, and only startUnlock clears it.
     */
    private boolean m_returnedUnlock;
    private boolean m_scanning;
    private boolean m_unlocking;

    /**
     * Keyed by advertised name, so a newer advertisement from the same reader replaces the older
     * entry; the scan callback and scanLooper use it under its own lock.
     */
    private HashMap <String, VPPeripheral> foundPeripherals = new HashMap<String, VPPeripheral>();

    /**
     * The access-control service UUID is also the scan filter, so only readers advertising it are
     * reported.
     */
    private String ACCESS_CONTROL_SERVICE_UUID = "00002600-0000-1000-8000-00805f9b34fb";
    private String UNLOCK_PASSKEY_CHARACTERISTIC_UUID = "0000260b-0000-1000-8000-00805f9b34fb";
    private String AUDIT_TRAIL_CHARACTERISTIC_UUID = "0000260c-0000-1000-8000-00805f9b34fb";
    private String MESSAGE_PUSH_CHARACTERISTIC_UUID = "0000260f-0000-1000-8000-00805f9b34fb";
    private String LOCK_COMPLETE_CHARACTERISTIC_UUID = "00002610-0000-1000-8000-00805f9b34fb";
    private String DISCONNECT_SERVICE_UUID = "20039A0C-2008-6E11-00FE-92F0C91059AA";
    private String DISCONNECT_CHARACTERISTIC_UUID = "20039A0C-2008-6E11-00FE-92F0C91059AB";

    /**
     * Filled by onServicesDiscovered and cleared by deallocConnect and deallocObjects; a null
     * characteristic makes the callbacks skip that step.
     */
    BluetoothGattService 				m_btAccessControlService = null;
    BluetoothGattCharacteristic 		m_btUnlockCharacteristic = null;
    BluetoothGattCharacteristic 		m_btAuditTrailCharacteristic = null;
    BluetoothGattCharacteristic 		m_btMessagePushCharacteristic = null;
    BluetoothGattService 				m_btDisconnectService = null;
    BluetoothGattCharacteristic 		m_btDisconnectCharacteristic = null;
    private BluetoothDevice		m_btLockDevice = null;
    /**
     * Set only after MTU negotiation succeeds, so scanLooper treats a non-null value as a usable
     * connection.
     */
    private BluetoothGatt		m_btGatt = null;
    // The GATT that connectGatt handed back, so that an unlock that times out can let it go
    private BluetoothGatt		m_connectGatt = null;

    private BluetoothAdapter m_btAdaptor;

    /**
     * Hold the parsed message ID of the last unlock written and its first byte, so writeUnlock can
     * bump a message ID that is not newer than the last one sent.
     */
    private long m_lastTimestamp = 0;
    private byte m_lastTimebyte = 0;
    private int  m_messageIndex = 0;
    /**
     * Time of the last scan result or scan start; scanLooper restarts the scan when this grows
     * older than SCAN_LOOP_MISSING.
     */
    private long  m_lastScan = 0;
    /**
     * Time startUnlock accepted the attempt; the unlock timeout is measured from here.
     */
    private long m_startConnect = 0;
    /**
     * Last raw audit hex that was reported, so repeated reads of the same record reach the app
     * only once.
     */
    private String m_lastAudit = "";

    protected VPBleManager()
    {
        // getDefaultAdapter returns null on devices without Bluetooth, which is why startUnlock
        // and startDiscovery test for null.
        m_btAdaptor = BluetoothAdapter.getDefaultAdapter();
    }


    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            // Every result refreshes m_lastScan, so scanLooper does not treat an active scan as
            // stalled.
            m_lastScan = System.currentTimeMillis();
            VPPeripheral peripheral = new VPPeripheral(result);
            synchronized(foundPeripherals)
            {
                // The last-seen stamp is written under the same lock scanLooper holds while it
                // filters by age.
                peripheral._last = m_lastScan;
                foundPeripherals.put(peripheral._name, peripheral);
            }

            // A connection starts only for the pending unlock's serial number, only when no device
            // is already being connected, and not after an abort; the device check stops repeated
            // advertisements from opening a second connection.
            if (m_currentGalreVex != null && m_currentGalreVex.serial_number.equals(peripheral._name) && m_btLockDevice == null && !m_aborting)
            {
                // While discovery is active the scan keeps running during the connection;
                // otherwise it is stopped before connecting.
                if (!m_scanning)
                {
                    instance.stopScanning();
                }
                startConnect(peripheral);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);
            Log.d("GALREVEX_SDK", "Reader onBatchScanResults " + results.size());
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Log.d("GALREVEX_SDK", "Reader onScanFailed " + errorCode);
            super.onScanFailed(errorCode);
        }
    };


    /************* DISCOVERY CALLBACKS *****************/
    //FOR DISCOVERY AND CONNECTION PROCESS
    private BluetoothGattCallback mGattPingCallbackforUnlock = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.d("GALREVEX_SDK", "Reader Gatt onConnectionStateChange - status " + status);

            // Every disconnection, whatever its cause, is funnelled through disconnectGatt for
            // closing and cleanup.
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                disconnectGatt(gatt);
            }
            else if (newState ==  BluetoothProfile.STATE_CONNECTED)
            {
                Log.d("GALREVEX_SDK", "Reader newState STATE_CONNECTED");
                try
                {
                    // Service discovery is answered in onServicesDiscovered; if either call
                    // throws, the GATT is closed without a status, and scanLooper later fails the
                    // attempt with 805 once the timeout passes.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    gatt.discoverServices();
                }
                catch (Exception e)
                {
                    Log.d("GALREVEX_SDK", "Reader Gatt discoverServices error");
                    gatt.close();
                }
            }
        }

        // Closes the GATT, reports a lost connection if no status was given yet, clears the
        // per-connection state and resumes scanning if discovery is still active.
        public void disconnectGatt(BluetoothGatt gatt)
        {
            Log.d("GALREVEX_SDK", "Reader newState STATE_DISCONNECTED");

            try
            {
                gatt.close();
            }
            catch (Exception e)
            {
                Log.d("GALREVEX_SDK", "Reader Gatt close error");
            }

            //LOST CONNECTION
            if (!m_returnedUnlock)
            {
                // Only reported when nothing was reported before, so a disconnect after a
                // successful unlock adds no second status.
                m_BluetoothCallback.onUnlockStatus(new VPError(801, "We lost connection to the reader. Please try again.", 900));
                m_returnedUnlock = true;
            }

            deallocConnect();

            // The scan may have been stopped to make the connection, so discovery is resumed here.
            if (m_scanning)
            {
                instance.startScanning();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.d("GALREVEX_SDK", "Reader in discovery " + status);

            try
            {
                m_btAccessControlService = gatt.getService(UUID.fromString(ACCESS_CONTROL_SERVICE_UUID));
                m_btDisconnectService = gatt.getService(UUID.fromString(DISCONNECT_SERVICE_UUID));
                // Both services are required; if either is missing the characteristics stay null,
                // the MTU is still requested, and writeUnlock then issues no write.
                if ((m_btAccessControlService != null) && (m_btDisconnectService != null))
                {
                    m_btUnlockCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(UNLOCK_PASSKEY_CHARACTERISTIC_UUID));
                    m_btAuditTrailCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(AUDIT_TRAIL_CHARACTERISTIC_UUID));
                    // Readers below firmware minor version 15 get no message-push characteristic,
                    // so link messages are skipped and the unlock read goes straight on to the
                    // audit trail.
                    if (m_currentPeripheral.fwMinorVersion >= 15)
                    {
                        m_btMessagePushCharacteristic = m_btAccessControlService.getCharacteristic(UUID.fromString(MESSAGE_PUSH_CHARACTERISTIC_UUID));
                        m_btMessagePushCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }

                    m_btDisconnectCharacteristic = m_btDisconnectService.getCharacteristic(UUID.fromString(DISCONNECT_CHARACTERISTIC_UUID));
                    m_btDisconnectCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }

                // The 27-byte unlock message is larger than the 20 bytes a single write carries at
                // the default ATT MTU of 23, so the write waits for onMtuChanged.
                gatt.requestMtu(50);
            }
            catch (Exception e)
            {
                Log.d("GALREVEX_SDK", "Reader Gatt requestMtu error");
                gatt.close();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            // A failed MTU negotiation does nothing here; the attempt then ends through the
            // scanLooper timeout.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                try
                {
                    // Storing the GATT here marks the connection as usable for scanLooper and for
                    // sendNextLinkMessage.
                    m_btGatt = gatt;
                    //SEE IF WE HAVE BEEN IN SCAN LOOP TOO LONG
                    if (m_aborting)
                        disconnectGatt(gatt);
                    else
                        writeUnlock();
                }
                catch (Exception e)
                {
                    Log.d("GALREVEX_SDK", "Reader Gatt onMtuChanged error");
                    //NO UNLOCK COULD BE WRITTEN WITH THIS CREDENTIAL: REFUSE IT AND LET THE READER GO
                    if (!m_returnedUnlock)
                    {
                        m_BluetoothCallback.onUnlockStatus(new VPError(898, "We could not unlock this reader. You have a bad credential or configuration issue.", 900));
                        m_returnedUnlock = true;
                    }
                    // disconnect rather than close, so onConnectionStateChange still runs
                    // disconnectGatt for cleanup.
                    gatt.disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            /****UNLOCK - WRITE FOR ADMIN OR AUDIT IF SUCCESSFUL*******/
            if (characteristic.getUuid().compareTo(UUID.fromString(UNLOCK_PASSKEY_CHARACTERISTIC_UUID)) == 0)
            {
                // The reply is read as hex: "00" means no answer yet and is read again; "04" gives
                // 800 and any other value 898. The third field is 900 when the hex starts with
                // "8", else 901, so "04" gives 800/901 and "81" gives 898/900.
                byte[] val = characteristic.getValue();
                String unlock = Common.bytesToHex(val);
                Log.d("Reader onCharacteristicRead unlock: ", unlock);

                //READ AGAIN, JUST IN CASE
                if (unlock.equals("00"))
                {
                    gatt.readCharacteristic(characteristic);
                }
                else
                {
                    //RETURN ANYTIME, SHOULD ONLY HAVE ONE SUCCESS OR ANY FAILURE
                    if (!m_returnedUnlock)
                    {
                        int code = unlock.equals("04")? 800 : 898;
                        String error = unlock.equals("04") ?  "Reader successfully unlocked." : "We could not unlock this reader. You have a bad credential or configuration issue.";
                        int high = unlock.startsWith("8") ? 900 : 901;
                        m_BluetoothCallback.onUnlockStatus(new VPError(code, error, high));
                    }

                    // Set even when already true, so a later read of this characteristic cannot
                    // report again.
                    m_returnedUnlock = true;

                    //SEND LINK MESSAGES
                    if (m_currentMessages != null && m_btMessagePushCharacteristic != null)
                    {
                        sendNextLinkMessage();
                    }
                    //READ AUDIT TRAIL
                    else if (m_btAuditTrailCharacteristic != null)
                    {
                        gatt.readCharacteristic(m_btAuditTrailCharacteristic);
                    }
                }
            }
            /****AUDIT READ - INITIALY QUERY UNTIL WE GET SUCCESS*******/
            else if (characteristic.getUuid().compareTo(UUID.fromString(AUDIT_TRAIL_CHARACTERISTIC_UUID)) == 0)
            {
                // "01" triggers the disconnect byte, "00" waits one second before reading again,
                // and any other value is reported through recordAudit and read again at once, so
                // polling continues until the reader answers "01".
                byte[] val = characteristic.getValue();
                String audit = Common.bytesToHex(val);
                //BROADCAST IF APPROPRIATE
                recordAudit(audit);
                Log.d("Reader onCharacteristicRead::AUDIT_TRAIL_CHARACTERISTIC_UUID: ", audit);

                // SEND DISCONNECT MESSAGE
                if (audit.equals("01"))
                {
                    // Writes one byte: 0xF0 when m_forceAdmin is set, else 0x06 when m_forceReset
                    // is set, else 0x03, so force-admin wins if both are set.
                    ByteBuffer disconnectByte = ByteBuffer.allocate(1);
                    if (m_btDisconnectCharacteristic != null)
                    {
                        if(m_forceAdmin)
                            disconnectByte.put((byte)0xF0);
                        else if (m_forceReset)
                            disconnectByte.put((byte)0x06);
                        else
                            disconnectByte.put((byte)0x03);

                        m_btDisconnectCharacteristic.setValue(disconnectByte.array());
                        gatt.writeCharacteristic(m_btDisconnectCharacteristic);
                    }
                }
                //SLOW DOWN AND CHECK AGAIN, GIVE IT 1 SECOND TO CHANGE
                else if (audit.equals("00"))
                {
                    final BluetoothGatt fGatt = gatt;
                    final BluetoothGattCharacteristic fChar = characteristic;
                    Log.d("Reader onCharacteristicRead::AUDIT_TRAIL_CHARACTERISTIC_UUID", "WAIT");

                    // The delayed read runs on the main looper and is skipped once m_btLockDevice
                    // has been cleared; an exception from a closed GATT is only logged.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (m_btLockDevice != null)
                            {
                                try
                                {
                                    Log.d("Reader onCharacteristicRead::AUDIT_TRAIL_CHARACTERISTIC_UUID", "READ");
                                    fGatt.readCharacteristic(fChar);
                                }
                                catch (Exception e)
                                {
                                    Log.d("Reader onCharacteristicRead but we've lost connection", "WAIT");
                                }
                            }
                        }
                    }, SCAN_LOOP_DELAY);
                }
                //READ AGAIN
                else
                {
                    gatt.readCharacteristic(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            //WE WROTE A NEW UNLOCK..CHECK AGAIN
            if (characteristic.getUuid().compareTo(UUID.fromString(UNLOCK_PASSKEY_CHARACTERISTIC_UUID)) == 0)
            {
                // After the unlock write, the result is read back; onCharacteristicRead keeps
                // re-reading while it is "00".
                gatt.readCharacteristic(characteristic);
            }
            //WE WROTE A NEW FORCE..DISCONNECT SHORTLY IF STILL CONNECTED
            else if (characteristic.getUuid().compareTo(UUID.fromString(DISCONNECT_CHARACTERISTIC_UUID)) == 0)
            {
                Log.d("GalreVexSDK", "Reader onCharacteristicWrite::DISCONNECT_CHARACTERISTIC_UUID WRITE" );

                // Disconnects 250 ms after the disconnect byte is written, only if the connection
                // has not already been cleared; disconnectGatt then cleans up, and since a status
                // was already given no 801 follows.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_btLockDevice != null)
                        {
                            try
                            {
                                Log.d("GalreVexSDK", "Reader disconnecting GATT");
                                gatt.disconnect();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }, 250);
            }
            //WE WROTE A NEW MESSAGE...MORE SENDING OR CLEANUP
            else if (characteristic.getUuid().compareTo(UUID.fromString(MESSAGE_PUSH_CHARACTERISTIC_UUID)) == 0)
            {
                //SEND NEXT MESSAGE IF AVAILABLE
                if (m_currentMessages != null && m_btMessagePushCharacteristic != null)
                {
                    sendNextLinkMessage();
                }
                //NOTIFY THE LINK COMPLETION
                else if (m_currentMessages == null)
                {
                    m_BluetoothCallback.onCompleteLink(new VPError(806, "LINK message successfully transmitted.", 901), m_currentLink);
                    //READ AUDIT TRAIL IF AVAILABLE
                    if (m_btAuditTrailCharacteristic != null)
                    {
                        gatt.readCharacteristic(m_btAuditTrailCharacteristic);
                    }
                }
            }
        }
    };
    /************* END OF DISCOVERY CALLBACKS *****************/

    /******** SCAN AND CONNECTION SUPPORT HELPERS *********/
    private void startConnect(VPPeripheral peripheral)
    {
        // parseAdvertisement is given the reader app key before connecting; onServicesDiscovered
        // and writeUnlock later read fwMinorVersion, messageID and fwSerialNumber from this
        // peripheral.
        m_currentPeripheral = peripheral;
        m_currentPeripheral.parseAdvertisement(m_currentGalreVex.reader_app_key);
        // A non-null device blocks further scan results from starting another connection.
        m_btLockDevice = m_currentPeripheral._device;
        Log.d("GALREVEX_SDK", "Reader connecting GATT " );

        // autoConnect is false, so a direct connection is made; the returned GATT is kept so a
        // timeout can close a connection that never completed.
        m_connectGatt = m_btLockDevice.connectGatt(null, false, mGattPingCallbackforUnlock);
    }

    /**
     * Writes the message at m_messageIndex, then advances it; for "A1,B2" the first call writes A1
     * and the second writes B2 and nulls the array because the index reaches 2. It needs
     * m_currentMessages, the push characteristic and m_btGatt to be set.
     */
    protected void sendNextLinkMessage()
    {
        byte[] messageData = VPUtils.hexStringToByteArray(m_currentMessages[m_messageIndex++]);
        m_btMessagePushCharacteristic.setValue(messageData);
        m_btGatt.writeCharacteristic(m_btMessagePushCharacteristic);

        //CLEAR MESSAGES ONCE ALL ARE SENT
        if (m_messageIndex >= m_currentMessages.length)
            m_currentMessages = null;
    }

    /**
     * Schedules the next scanLooper pass one second later on m_currentHandler; the chain ends when
     * a pass does not call this, which only the two teardown branches do.
     */
    private void continueLooper()
    {
        m_currentHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                instance.scanLooper();
            }
        }, SCAN_LOOP_DELAY);
    }

    /**
     * Checks its branches in order and acts on the first that matches, so an unlock in progress
     * outranks the stalled-scan restart and discovery reporting.
     */
    private void scanLooper()
    {
        Log.d("GALREVEX_LOOPER", "Reader scanLooper" );
        //SEE IF WE HAVE BEEN IN SCAN LOOP TOO LONG
        long now = System.currentTimeMillis();
        // With no unlock started, m_startConnect may be 0 and start_diff huge, but every branch
        // that uses start_diff also requires m_unlocking.
        long start_diff = now - m_startConnect;
        long last_diff = now - m_lastScan;

        //WE ARE CONNECTED, AND THE READER ANSWERED THE UNLOCK OR STILL HAS TIME TO
        if (m_unlocking && m_btLockDevice != null && m_btGatt != null && (m_returnedUnlock || start_diff <= SCAN_LOOP_TIMEOUT))
        {
            Log.d("GALREVEX_LOOPER", "Reader Middle of an unlock" );
            continueLooper();
        }
        //UNLOCKING AND TIMEOUT, CLEAN UP AND EXIT
        else if (m_unlocking && (start_diff) > SCAN_LOOP_TIMEOUT)
        {
            Log.d("GALREVEX_LOOPER", "Reader Timeout trying to unlock" );
            if(!m_returnedUnlock)
            {
                m_BluetoothCallback.onUnlockStatus(new VPError(805, "We could not detect this reader. It is out of range or not advertising.", 900));
            }

            m_returnedUnlock = true;
            // m_aborting stops a late onMtuChanged from writing an unlock for the cleared attempt.
            m_aborting = true;
            //A CONNECTION STILL UNDER WAY IS CLOSED, SO NO LATE CALLBACK REACHES A LATER UNLOCK
            if (m_connectGatt != null)
            {
                m_connectGatt.close();
            }
            deallocConnect();

            //CONTINUE IF DISCOVERING...OTHERWISE END SCAN AND CLEANUP
            if (m_scanning)
            {
                Log.d("GALREVEX_LOOPER", "Reader We were scanning so going back to that" );
                continueLooper();
            }
            else
            {
                Log.d("GALREVEX_LOOPER", "Reader We were not scanning so go home" );
                deallocObjects();
            }
        }
        else if (last_diff > SCAN_LOOP_MISSING)
        {
            instance.stopScanning();
            instance.startScanning();
            Log.d("GALREVEX_LOOPER", "Reader We haven't seen any readers in a while, restart" );
            continueLooper();
        }
        else if(!m_unlocking && !m_scanning)
        {
            Log.d("GALREVEX_LOOPER", "Reader We are not connecting or scanning anymore so give up" );
            instance.stopScanning();
            deallocObjects();
        }
        else if (!m_unlocking && m_scanning)
        {
            synchronized(foundPeripherals)
            {
                List<VPReader> readers = new ArrayList<VPReader>();
                for (VPPeripheral per : foundPeripherals.values())
                {
                    if (per._last + SCAN_LAST_SEEN > now)
                    {
                        VPReader reader = new VPReader(per._name, per._version, per._rssi, per._thresh);
                        reader.rawstatus = per._rawstatus;
                        m_DiscoverySDK.setReaderStatus(reader);
                        readers.add(reader);
                    }
                }

                m_DiscoveryCallback.onDiscoverReaders(readers);
            }

            Log.d("GALREVEX_LOOPER", "Reader Sending found readers back to the app" );
            continueLooper();
        }
        else
        {
            // Reached while unlocking without a usable connection, inside the timeout, and with
            // recent scan results.
            Log.d("GALREVEX_LOOPER", "Reader Still scanning or connecting so wait longer" );
            continueLooper();
        }
    }
    /****** END OF DISCOVERY AND CONNECTION PROCESS ************/

    /******** STARTING POINT FROM MAIN INSTANCE ********/
    protected static VPBleManager getInstance()
    {
        // Lazily created on first use.
        if (instance == null)
            instance = new VPBleManager();

        return instance;
    }

    public VPError startUnlock(InternalGalreVex galrevex, String uuid, InternalLink link, long time, IInternalBLECallback callback)
    {
        // Returns success once the attempt has started; the outcome arrives later through
        // callback.onUnlockStatus. On the error paths the callback is not stored. If discovery has
        // already seen the reader it connects at once, otherwise the scan callback connects when
        // the reader appears.
        VPError e;
        //FAIL IF BLE IS OFF, OR THERE IS NO ADAPTER
        if(m_btAdaptor == null || !m_btAdaptor.isEnabled())
        {
            e = new VPError(808, "Bluetooth is not enabled; enable bluetooth prior to attempting this operation.", 900);
        }
        else if (m_btAdaptor.isDiscovering())
        {
            e = new VPError(809, "Bluetooth is already busy on this device.", 900);
        }
        else
        {
            Log.d("GALREVEX_SDK", "****** Preparing to try to unlock Reader " + galrevex.serial_number +  " ***************");

            //SEE IF A CONNECTION IS STILL ACTIVE
            if (m_currentGalreVex != null)
            {
                e = new VPError(810, "Another unlock is in progress", 900);
            }
            //CALL START SCAN AND RETURN IF DID NOT WORK
            else if (!m_scanning && !startScanning())
            {
                e = new VPError(812, "We had an error trying to scan for your reader.", 900);
            }
            //START UP BLE OTHERWISE
            else
            {
                m_startConnect = System.currentTimeMillis();
                m_BluetoothCallback = callback;

                // Each comma-separated part is one hex message, so "0A0B,0C0D" becomes two writes.
                m_currentMessages = (link == null) ? null : link.messages.split(",");
                m_messageIndex = 0;
                m_currentUUID = uuid;
                m_currentLink = link;
                m_currentTime = time;
                m_returnedUnlock = false;
                m_aborting = false;
                m_unlocking = true;
                m_currentGalreVex = galrevex;

                //SEE IF WE ALREADY FOUND A MATCHING DEVICE
                VPPeripheral peripheral = foundPeripherals.get(galrevex.serial_number);
                // Only discovery can leave matches in the map, since the startScanning call above
                // has just cleared it when discovery was off.
                if(m_scanning && peripheral != null)
                {
                    instance.stopScanning();
                    startConnect(peripheral);
                }

                e = GalreVexSDK.RET_BT_SUCCESS;
            }
        }

        return e;
    }

    /******** END OF STARTING POINT *********/

    /******* SCAN STARTING POINT ********/
    public VPError startDiscovery(boolean start, IInternalDiscoverReadersCallback callback, GalreVexSDK sdk)
    {
        // start=true begins scanning and reporting to callback; start=false stops it. The checks
        // run in order and only apply to the direction they name, so a stop passes the Bluetooth
        // checks even with the adapter off.
        VPError e;
        //FAIL IF BLE IS OFF, OR THERE IS NO ADAPTER
        if((m_btAdaptor == null || !m_btAdaptor.isEnabled()) && start)
        {
            e = new VPError(808, "Bluetooth is not enabled; enable bluetooth prior to attempting this operation.", 900);
        }
        //FAIL IF ALREADY DISCOVERING
        else if (start && m_btAdaptor.isDiscovering())
        {
            e = new VPError(809, "Bluetooth is already busy on this device.", 900);
        }
        //SEE IF AN UNLOCK IS STILL ACTIVE
        else if (m_currentGalreVex != null && start)
        {
            e = new VPError(810, "Another unlock is in progress", 900);
        }
        //SEE IF A SCAN IS STILL ACTIVE
        else if (m_DiscoveryCallback != null && start)
        {
            e = new VPError(811, "Another scanning for readers.", 900);
        }
        //MAKE SURE THE CALLBACK MATCHES
        else if (m_DiscoveryCallback != null && m_DiscoveryCallback != callback && !start)
        {
            e = new VPError(813, "You can only stop using the same callback you used to start.", 900);
        }
        else
        {

            if (!start)
            {
                //IF UNLOCKING, STOP AFTER THAT IS COMPLETED
                if (m_unlocking)
                {
                    // Clearing the flag alone lets the unlock finish; disconnectGatt then does not
                    // resume the scan, and scanLooper tears down once unlocking ends.
                    m_scanning = false;
                }
                //MANUALLY ABORT
                else
                {
                    // With no unlock running, scanning stops and all state is cleared at once.
                    m_aborting = true;
                    instance.stopScanning();
                    deallocObjects();
                }
            }
            //START SCAN NOW
            else
            {
                if (!startScanning())
                {
                    // Returns before any discovery state is stored, so a failed start leaves the
                    // manager idle.
                    return new VPError(812, "We had an error trying to scan for your reader.", 900);
                }

                m_DiscoveryCallback = callback;
                m_DiscoverySDK = sdk;
                m_scanning = true;
            }

            e = GalreVexSDK.RET_BT_SUCCESS;
        }

        return e;
    }

    /**
     * Returns false when the LE scanner is unavailable, such as when Bluetooth is off, or when
     * starting throws. It clears earlier results, filters on the access-control service, and
     * starts the scanLooper chain only when no handler exists yet.
     */
    public boolean startScanning()
    {
        boolean start = false;

        try
        {
            BluetoothLeScanner scanner = m_btAdaptor.getBluetoothLeScanner();

            if (scanner != null)
            {
                //FLUSH LAST SCAN
                synchronized(foundPeripherals)
                {
                    foundPeripherals.clear();
                }

                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(UUID.fromString(ACCESS_CONTROL_SERVICE_UUID)))
                        .build();

                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add(filter);

                //SET THE HANDLER IF NECESSARY FOR CONTINUED SCANNING
                if (m_currentHandler == null)
                {
                    m_currentHandler = new Handler(Looper.getMainLooper());
                    continueLooper();
                }

                // Resetting this keeps scanLooper from judging the fresh scan as stalled.
                m_lastScan = System.currentTimeMillis();
                scanner.startScan(filters, settings, scanCallback);
                start =  true;
            }
        }
        catch(Exception e)
        { }

        return start;
    }



    /**
     * Pending batched results are flushed to scanCallback before stopping; returns false if the
     * scanner is unavailable, and exceptions are ignored.
     */
    public boolean stopScanning()
    {
        boolean stop = false;
        try
        {
            BluetoothLeScanner scanner = m_btAdaptor.getBluetoothLeScanner();

            if (scanner != null)
            {
                scanner.flushPendingScanResults(scanCallback);
                scanner.stopScan(scanCallback);
                stop = true;
            }
        }
        catch(Exception e)
        {
        }

        return stop;
    }

    /**
     * Builds 27 bytes: one type byte, five time bytes, a 16-byte encrypted block and a five-byte
     * signature over the first 22. The block's pieces must total exactly 16 bytes, or ByteBuffer
     * throws and onMtuChanged reports 898.
     */
    public void writeUnlock()
    {
        ByteBuffer pinData = ByteBuffer.allocate(27);
        ByteBuffer aesInputBlock = ByteBuffer.allocate(16);

        //ADD MESSAGE TYPE
        String msgType = "00";
        pinData.put(VPUtils.hexStringToByteArray(msgType));

        //ADD CURRENT TIME
        String timeData = String.format("%-10d", m_currentTime).replace(' ', '0');
        pinData.put(VPUtils.hexStringToByteArray(timeData));

        //GET FIRST 4 HEX BYTES OF PIN
        String pinString = m_currentGalreVex.currPIN + "0000";
        aesInputBlock.put(VPUtils.hexStringToByteArray(pinString.substring(0, 8)));

        //ADD USER DATA
        aesInputBlock.put(VPUtils.hexStringToByteArray(m_currentUUID));

        //ADD MESSAGE COUNT AND STRUCTURE
        byte [] msgBytes = VPUtils.hexStringToByteArray(m_currentPeripheral.messageID);
        //BYTE-SWAPPED MESSAGE ID, BUMP FIRST BYTE IF NOT NEWER THAN THE LAST ONE SENT
        String timestr =   m_currentPeripheral.messageID.substring(6,8) +
                m_currentPeripheral.messageID.substring(4,6) +
                m_currentPeripheral.messageID.substring(2,4) +
                m_currentPeripheral.messageID.substring(0,2);
        long newtimestamp = Long.parseLong(timestr, 16);
        if (newtimestamp <= m_lastTimestamp)
        {
            msgBytes[0] = ++m_lastTimebyte;
            m_currentPeripheral.messageID = Common.bytesToHex(msgBytes);
        }
        Log.d("GALREVEX_SDK", "OUT >> Reader " +  m_currentPeripheral.fwSerialNumber + " at " + m_currentPeripheral.messageID);
        String msgStruct = m_currentPeripheral.messageID;
        aesInputBlock.put(VPUtils.hexStringToByteArray(msgStruct));

        //ADD OUTPUT MULTIPLIER
        String output = "00" + m_currentGalreVex.multi_output;
        aesInputBlock.put(VPUtils.hexStringToByteArray(output.substring(output.length()-2, output.length())));

        //ENCRYPT DATA
        byte [] aesData = VPUtils.encryptData(VPUtils.hexStringToByteArray(m_currentGalreVex.reader_app_key), aesInputBlock.array());
        pinData.put(aesData);

        //ADD MD5 HASH
        byte [] toHash = Arrays.copyOfRange(pinData.array(), 0, 22);
        // Signs bytes 0 to 21 with the reader app key and keeps the first ten hex characters, five
        // bytes, to complete the 27.
        String msgSignature = VPUtils.getMD5Hash(toHash, VPUtils.hexStringToByteArray(m_currentGalreVex.reader_app_key));
        pinData.put(VPUtils.hexStringToByteArray(msgSignature.substring(0, 10)));

        //WRITE UNLOCK
        if (m_btUnlockCharacteristic != null)
        {
            // The last timestamp and byte are recorded only when a write is issued; the stored
            // timestamp is the parsed value from before any bump.
            m_lastTimestamp = newtimestamp;
            m_lastTimebyte = msgBytes[0];
            m_btUnlockCharacteristic.setValue(pinData.array());
            m_btGatt.writeCharacteristic(m_btUnlockCharacteristic);
        }
    }

    /**
     * Decrypts each 32-hex-character (16-byte) block separately and appends any shorter tail
     * unchanged, so 70 characters give two decrypted blocks plus six raw characters.
     */
    private String decryptAuditTrail(String audit)
    {
        String decryptedData = "";

        while(audit.length() >= 32)
        {
            String subOfAudit16 = audit.substring(0, 32);
            String decryptedSub = VPUtils.decryptData(m_currentGalreVex.reader_app_key, subOfAudit16);
            decryptedData += decryptedSub;
            audit = audit.substring(32);
        }

        if (audit.length() > 0)
            decryptedData += audit;


        return decryptedData;
    }

    /**
     * The status values "00" and "01" and a repeat of the last record are ignored; the raw hex is
     * remembered for that check, while the app receives the decrypted text with code 807.
     */
    public void recordAudit(String auditData)
    {
        if (m_lastAudit.equals(auditData) || auditData.equals("00") || auditData.equals("01"))
        {
            return;
        }else{
            String decryptedAuditTrail = decryptAuditTrail(auditData);

            m_lastAudit = auditData;
            InternalAudit audit = new InternalAudit();
            audit.event = decryptedAuditTrail;
            audit.genvizpin = m_currentGalreVex.pin_id;
            audit.serial = m_currentGalreVex.serial_number;
            audit.timestamp = System.currentTimeMillis();
            m_BluetoothCallback.onReceiveAudit(new VPError(807, "New audit message received.", 901), audit);
        }
    }

    /**
     * Clears connection and unlock state but keeps the handler, discovery callback and m_scanning,
     * so discovery continues; it does not close the GATT. Clearing m_currentGalreVex lets a new
     * unlock or discovery start.
     */
    public void deallocConnect()
    {
        //FAIL SAFE IN CASE DISCONNECT DIDNT HAPPEN
        if(!m_returnedUnlock)
            Log.d("GALREVEX_SDK", "Reader closing with no return to SDK");

        m_btGatt = null;
        m_connectGatt = null;
        m_btLockDevice = null;
        m_btAccessControlService = null;
        m_btUnlockCharacteristic = null;
        m_btAuditTrailCharacteristic = null;
        m_btMessagePushCharacteristic = null;
        m_btDisconnectService = null;
        m_btDisconnectCharacteristic = null;
        m_messageIndex = 0;
        m_currentMessages = null;
        m_currentPeripheral = null;
        m_forceAdmin = false;
        m_forceReset = false;

        Log.d("GALREVEX_SDK", "Reader connect cleanup complete");

        //KEEP SCANNING, DON'T DEALLOC
        m_unlocking = false;
        m_currentLink = null;
        m_currentUUID = null;
        m_currentGalreVex = null;
    }

    /**
     * Full reset, including both callbacks and m_scanning; nulling m_currentHandler makes the next
     * startScanning create a new handler and a new looper chain.
     */
    public void deallocObjects()
    {
        //FAIL SAFE IN CASE DISCONNECT DIDNT HAPPEN
        if(!m_returnedUnlock)
            Log.d("GALREVEX_SDK", "Reader closing with no return to SDK");

        m_currentHandler = null;
        m_btGatt = null;
        m_btLockDevice = null;
        m_btAccessControlService = null;
        m_btUnlockCharacteristic = null;
        m_btAuditTrailCharacteristic = null;
        m_btMessagePushCharacteristic = null;
        m_btDisconnectService = null;
        m_btDisconnectCharacteristic = null;
        m_BluetoothCallback = null;
        m_DiscoveryCallback = null;
        m_messageIndex = 0;
        m_currentMessages = null;
        m_currentPeripheral = null;
        m_forceAdmin = false;
        m_forceReset = false;

        Log.d("GALREVEX_SDK", "Reader cleanup complete");

        m_scanning = false;
        m_unlocking = false;
        m_currentLink = null;
        m_currentUUID = null;
        m_currentGalreVex = null;
    }
}
