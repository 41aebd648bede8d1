/*
 * Manages one Bluetooth RFCOMM link to the device at a fixed address and exchanges
 * newline-terminated hex command lines with it. open() gets the adapter and turns Bluetooth on if
 * needed, waiting through bluetoothStateReceiver. connectToBluetoothDevice and createSocket then
 * connect on a background thread. Once the handler gets STATE_CONNECTED, read() starts a polling
 * thread that pushes each received byte into a pipe for getDataByte() and gathers bytes into lines
 * for getCurrentDataPacket(). The ECKey command methods send one line each and record the expected
 * read mode and response codes. State changes and errors go as messages to the Handler given to
 * the constructor, often from a worker thread.
 */
package com.zalvemex.updater;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ECKeyClient {
    /**
     * Service UUID for the RFCOMM socket on API 15 and later; older releases connect by channel
     * number instead.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Public list of audit records, each a map of string fields; clearECKeyAuditHistory empties it
     * as soon as the reset command is sent, before any reply arrives.
     */
    public ArrayList<HashMap<String, String>> auditDataList = new ArrayList<HashMap<String, String>>();
    /**
     * Gates every Log call in this class; errors still reach the callback handler when it is
     * false.
     */
    public boolean debug_logging = true;

    /**
     * Pipe filled by the reader thread and drained by getDataByte(); the two ends are joined once
     * in the constructor. The reader end has a fixed-size buffer, so the reader thread blocks when
     * it is full until getDataByte() drains it.
     */
    PipedReader pipe_reader = new PipedReader();
    PipedWriter pipe_writer = new PipedWriter();

    /**
     * Error codes, sent as msg.obj with CALLBACK_EVENT_ID_STATE_ERROR.
     */
    public static final int ERROR_NO_BLUETOOTH = 1;
    public static final int ERROR_BLUETOOTH_NOT_ENABLED = 2;
    public static final int ERROR_BLUETOOTH_NOT_VALID_BLUETOOTH_ADDRESS = 3;
    public static final int ERROR_BLUETOOTH_CONNECTION_FAILED = 4;
    public static final int ERROR_BLUETOOTH_CONNECTION_LOST = 5;
    public static final int ERROR_BLUETOOTH_XFER = 6;

    // Constants that indicate the current connection state
    public static final int STATE_ERROR = 0;       // there's an error
    public static final int STATE_NONE = 1;       // we're doing nothing
    public static final int STATE_LISTEN = 2;
    public static final int STATE_CONNECTING = 3; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 4;  // now connected to a remote device
    /**
     * Posted by the reader thread once per received byte and once per completed line, unless a
     * close was requested.
     */
    public static final int STATE_DATA_BYTE_READY = 5;
    public static final int STATE_DATA_COMPLETED = 6;
    public static final int STATE_CLOSED = 7;

    /**
     * Kind of reply expected after the last command; each command method sets it after sending.
     */
    public static final int ECKEY_READ_MODE_COMMAND_RESPONSE = 0;
    public static final int ECKEY_READ_MODE_AUDIT_DATA = 1;
    public static final int ECKEY_READ_MODE_SETTINGS = 2;
    public static final int ECKEY_READ_MODE_AUDIT_LENGTH = 3;
    public static final int ECKEY_READ_MODE_PAIRED_DEVICE_INFO = 4;
    public static final int ECKEY_READ_MODE_CONFIGURATION = 5;

    /**
     * Message.what values for the callback handler; msg.obj carries a state for the first and an
     * error code for the second, both as Integer.
     */
    public static final int CALLBACK_EVENT_ID_STATE_CHANGED = 1;
    public static final int CALLBACK_EVENT_ID_STATE_ERROR = 2;

    private Context mContext = null;
    private Handler mCallbackHandler = null;
    /**
     * Last state set by onStateChanged or onError; it can be written from the connect and reader
     * threads as well as the caller's.
     */
    private int mCurrentState = STATE_NONE;

    private String mBluetoothAddress = null;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket = null;

    /**
     * Bytes of the line still being received; at each newline the reader thread copies it into
     * mBluetoothSocketDataLastStream and empties it.
     */
    private StringBuilder mBluetoothSocketDataAll = new StringBuilder();
    private String mBluetoothSocketDataLastStream = null;
    private String mLastCommandToReader = null;

    /**
     * Reply codes that callers read through the getters. Only some command methods set them, and
     * the others leave the previous values in place, so after getECKeySettings the codes still
     * belong to an earlier command.
     */
    private String mLastCommandResponseCode = "";
    private String mLastCommandResponseCommitCode = "";
    /**
     * mCloseRequested mutes the reader thread's state messages; mIsDataReading decides whether
     * close() acts at once or only requests it.
     */
    private boolean mCloseRequested = false;
    private boolean mIsDataReading = false;
    private int mECKeyReadMode = ECKEY_READ_MODE_COMMAND_RESPONSE;

    private ProgressDialog mWaitDialog;
    private Handler mCloseHandler;

    /**
     * Only stores its arguments and joins the pipe; no Bluetooth work starts until open().
     */
    public ECKeyClient(Context context, String bluetoothAddress, Handler handler) {
        this.mContext = context;
        this.mBluetoothAddress = bluetoothAddress;
        this.mCallbackHandler = handler;
        try {
            // Joining must come before any write to pipe_writer, which throws while unconnected.
            pipe_writer.connect(pipe_reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //============================================= ECKey Command Functions =======================================================//
    private static String leftPad(String s, int n) {
        // Pads with spaces through String.format, then turns them into zeros: leftPad("a", 4)
        // gives "   a" and then "000a". A string longer than n comes back unchanged.
        return String.format("%" + n + "s", s).replace(' ', '0');
    }

    public int getState() {
        return mCurrentState;
    }

    //============================================= Bluetooth Socket =======================================================//
    public void open() {
        // Reopening drops any previous socket first; a failure to close it is only logged.
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Get a Bluetooth Adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // Bluetooth Available
            //==================== Change State =====================//
            onStateChanged(STATE_LISTEN);
            //=======================================================//

            if (mBluetoothAdapter.isEnabled()) {
                // With Bluetooth already on, connecting starts now; otherwise
                // bluetoothStateReceiver continues through onBluetoothEnabled once the adapter
                // reports STATE_ON.
                onBluetoothEnabled();
            } else {
                // Register for broadcasts on BluetoothAdapter state change so that we can tell if it has been turned on.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Registered before enable() so the STATE_ON broadcast cannot arrive unheard.
                mContext.registerReceiver(bluetoothStateReceiver, filter);

                // Turn Bluetooth on
                mBluetoothAdapter.enable();

                // Record that Bluetooth was not on initially
                Config.setInitialBluetoothStateEnabled(false);
            }
        } else {
            if (debug_logging) {
                Log.d("open", "ERROR_NO_BLUETOOTH");
            }
            //==================== Error =====================//
            onError(ERROR_NO_BLUETOOTH);
            //================================================//
        }
    }
    /**
     * Lets outside code report a lost link through the same error message path.
     */
    public void error_notice() {
        onError(ERROR_BLUETOOTH_CONNECTION_LOST);
    }
    /**
     * Returns null until connectToBluetoothDevice has resolved the device, and again after
     * close().
     */
    public String getDeviceName() {
        String nameBT = null;
        if (mBluetoothDevice != null) {
            nameBT = mBluetoothDevice.getName();
        }
        return nameBT;
    }

    /**
     * Each command goes out as one line ended by "\n", and that exact text is kept in
     * mLastCommandToReader; with no socket nothing is sent.
     */
    public void sendCommandToDevice(String data) {
        mLastCommandToReader = data + "\n";
        write(mLastCommandToReader);
    }

    public boolean isReading() {
        return mIsDataReading;
    }


    /**
     * Sends "01" plus the item code, e.g. "0100" for ECKEY_SETTINGS_ITEM_ALL.
     */
    public void getECKeySettings(String settingItemCode) {
        this.sendCommandToDevice(ECKeyCommands.ECKEY_GET_SETTINGS + settingItemCode);
        mECKeyReadMode = ECKEY_READ_MODE_SETTINGS;
    }

    public void setECKeySettings(String settingItemCode, String value) {
        this.sendCommandToDevice(ECKeyCommands.ECKEY_SET_SETTINGS + settingItemCode + value);
        mECKeyReadMode = ECKEY_READ_MODE_COMMAND_RESPONSE;
    }

    public void getECKeyAuditLength() {
        this.sendCommandToDevice(ECKeyCommands.ECKEY_GET_AUDIT_LENGTH);
        mECKeyReadMode = ECKEY_READ_MODE_AUDIT_LENGTH;
    }

    /**
     * Both indices are sent as four lowercase hex digits. For example, from=10 and to=300 give
     * "000a" and "012c", so the line sent is "0901000a012c". Larger indices keep their last four
     * digits.
     */
    public void getECKeyAuditHistory(int from, int to) {
        // Integer.toHexString gives lowercase digits with no padding, and a negative index gives
        // eight digits: from=-1 becomes "ffffffff" and is cut to "ffff".
        String hex_From = leftPad(Integer.toHexString(from), 4);
        String hex_To = leftPad(Integer.toHexString(to), 4);
        hex_From = hex_From.substring(hex_From.length() - 4);
        hex_To = hex_To.substring(hex_To.length() - 4);
        this.sendCommandToDevice(ECKeyCommands.ECKEY_GET_AUDIT_HISTORY + hex_From + hex_To);
        mLastCommandResponseCode = "0A01";
        mLastCommandResponseCommitCode = "0A00";
        mECKeyReadMode = ECKEY_READ_MODE_AUDIT_DATA;
    }

    public void clearECKeyAuditHistory() {
        // Sends "0503"; the commit code becomes an empty string here, while
        // updateDeviceConfiguration sets it to null.
        this.sendCommandToDevice(ECKeyCommands.ECKEY_RESET + ECKeyCommands.ECKEY_RESET_AUDIT);
        mLastCommandResponseCode = "0602";
        mLastCommandResponseCommitCode = "";
        auditDataList.clear();
        mECKeyReadMode = ECKEY_READ_MODE_COMMAND_RESPONSE;
    }

    public void getECKeyPairedDevices() {
        this.sendCommandToDevice(ECKeyCommands.ECKEY_GET_PAIRED_DEVICE_INFO);
        mLastCommandResponseCode = "0C01";
        mLastCommandResponseCommitCode = "0C00";
        mECKeyReadMode = ECKEY_READ_MODE_PAIRED_DEVICE_INFO;
    }

    public void updateDeviceConfiguration(String configurationCode, String value) {
        this.sendCommandToDevice(ECKeyCommands.ECKEY_CONFIGURE + configurationCode + value);
        // For configurationCode "02" the expected response code is "0E02"; the commit code is
        // null, so callers of getECKeyCurrentCommandCommitCode must allow for null.
        mLastCommandResponseCode = "0E" + configurationCode;
        mLastCommandResponseCommitCode = null;
        mECKeyReadMode = ECKEY_READ_MODE_CONFIGURATION;
    }

    public String getECKeyCurrentCommandResponseCode() {
        return mLastCommandResponseCode;
    }

    public String getECKeyCurrentCommandCommitCode() {
        return mLastCommandResponseCommitCode;
    }

    //============================================= Bluetooth Socket =======================================================//
    public void write(String data) {
        // Encodes with the platform default charset, which keeps the ASCII hex commands byte for
        // byte. With no socket nothing is sent, and an IOException is only logged, so callers get
        // no sign of failure.
        if (mBluetoothSocket != null) {
            try {
                OutputStream mmOutStream = mBluetoothSocket.getOutputStream();
                mmOutStream.write(data.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as write but for raw bytes, with the same silent behaviour on a missing socket or an
     * I/O error.
     */
    public void write_bytes(byte[] data) {
        if (mBluetoothSocket != null) {
            try {
                OutputStream mmOutStream = mBluetoothSocket.getOutputStream();
                mmOutStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts one more reader thread; with no socket it does nothing.
     */
    public void read() {
        if (mBluetoothSocket != null) {
            readDataFromSocket();
        }
    }

    /**
     * Last complete line without its "\n". It is replaced as each new line arrives, so a handler
     * that runs late may see a later line than the one that raised its STATE_DATA_COMPLETED.
     */
    public String getCurrentDataPacket() {
        return mBluetoothSocketDataLastStream;
    }


    /**
     * Blocks until the reader thread has piped a byte. Bytes pass through the char pipe
     * sign-extended, and the cast undoes that: 0xA5 goes in as char 0xFFA5 and comes back as the
     * byte 0xA5. An I/O error is logged and gives 0, and end of stream (-1) becomes 0xFF.
     */
    public Byte getDataByte(){
        int dat = 0;
        try {
            dat = pipe_reader.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (byte)dat;
    }

    /**
     * Setting mCloseRequested stops the per-byte STATE_DATA_BYTE_READY messages from the reader
     * thread. With no read in progress the close is done at once: the dialog goes, the socket is
     * closed and the given handler gets STATE_CLOSED.
     */
    public void requestClose(Handler callBack) {
        // mContext must be an Activity and this must run on the UI thread, since a dialog is
        // shown.
        this.mCloseHandler = callBack;
        this.mCloseRequested = true;
        mWaitDialog = new ProgressDialog(mContext);
        mWaitDialog.setMessage("Wait...");
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();
        // In this branch close() sends STATE_CLOSED to the constructor's handler, and the lines
        // below send it again to callBack.
        if (!mIsDataReading) {
            mWaitDialog.dismiss();
            close();
            mCloseRequested = false;
            if (mCloseHandler != null) {
                mCloseHandler.obtainMessage(CALLBACK_EVENT_ID_STATE_CHANGED, STATE_CLOSED).sendToTarget();
            }
        }
    }

    /**
     * Closes the socket but keeps the device and socket references and sends no state message; a
     * null socket raises an exception that is only logged.
     */
    public void disconnect(){
        try {
            mBluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * If no read is in progress, listeners get STATE_CLOSED before the socket is closed and the
     * references are cleared, and a wait for Bluetooth to turn on ends. Otherwise closing is only
     * requested.
     */
    public void close() {
        if (!mIsDataReading) {
            //==================== Change State =====================//
            onStateChanged(STATE_CLOSED);
            //=======================================================//

            try {
                // Throws when the receiver is not registered, for example when Bluetooth was
                // already on in open() or STATE_ON has already arrived; that case is ignored.
                mContext.unregisterReceiver(bluetoothStateReceiver);
            } catch (Exception e) {
                // not waiting for Bluetooth
            }

            try {
                mBluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With the socket cleared, write, write_bytes and read do nothing until open() runs
            // again.
            mBluetoothDevice = null;
            mBluetoothSocket = null;
            if (mBluetoothSocketDataAll != null) {
                mBluetoothSocketDataAll.setLength(0);
            }
        } else {
            // While a read is in progress, only the close flag is set and a dialog is shown, with
            // no handler to notify.
            requestClose(null);
        }
    }

    //============================================= Callback Functions =======================================================//
    private void onStateChanged(int state) {
        // The handler runs the message on its own thread, while the caller may be a worker thread;
        // the state travels as an Integer in msg.obj.
        mCurrentState = state;
        mCallbackHandler.obtainMessage(CALLBACK_EVENT_ID_STATE_CHANGED, mCurrentState).sendToTarget();
    }

    private void onError(int errorCode) {
        // STATE_ERROR is only stored here; listeners get the error code under
        // CALLBACK_EVENT_ID_STATE_ERROR, not as a state change.
        mCurrentState = STATE_ERROR;
        mCallbackHandler.obtainMessage(CALLBACK_EVENT_ID_STATE_ERROR, errorCode).sendToTarget();
    }

    private void onBluetoothEnabled() {
        connectToBluetoothDevice();
    }


    //============================================= Bluetooth Setup Functions =======================================================//
    private void connectToBluetoothDevice() {
        onStateChanged(STATE_CONNECTING);
        // The address must be in upper-case colon form such as 00:11:22:AA:BB:CC; any other form
        // gives an error right after the STATE_CONNECTING message.
        if (!BluetoothAdapter.checkBluetoothAddress(mBluetoothAddress)) {
            if (debug_logging) {
                Log.d("connectBTDevice", "ERROR_BLUETOOTH_NOT_VALID_BLUETOOTH_ADDRESS");
            }
            onError(ERROR_BLUETOOTH_NOT_VALID_BLUETOOTH_ADDRESS);
        } else {

            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothAddress);
            createSocket();
        }
    }

    private void createSocket() {
        // API 15 and later look the socket up through the service record; older releases call the
        // hidden createInsecureRfcommSocket by reflection on channel 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Method m = null;
            try {
                m = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                m.setAccessible(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            try {
                mBluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, 3);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // connect() blocks until it succeeds or fails, so it runs off the caller's thread; the
        // result arrives as STATE_CONNECTED or ERROR_BLUETOOTH_CONNECTION_FAILED.
        Thread trdConnectToBluetoothDevice = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
                        Build.VERSION.RELEASE.trim().equals("2.3.3") ||
                        Build.VERSION.RELEASE.trim().equals("2.3.4") ||
                        Build.VERSION.RELEASE.trim().equals("2.3.5")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A discovery in progress slows a connection attempt, so it is cancelled first.
                mBluetoothAdapter.cancelDiscovery();
                try {
                    mBluetoothSocket.connect();
                    //==================== Change State =====================//
                    onStateChanged(STATE_CONNECTED);
                    //=======================================================//
                } catch (Exception e) {
                    e.printStackTrace();
                    if (debug_logging) {
                        Log.d("createSocket", "ERROR_BLUETOOTH_CONNECTION_FAILED");
                    }
                    // After a failure the socket is closed and cleared, so later writes and reads
                    // do nothing until open() is called again.
                    onError(ERROR_BLUETOOTH_CONNECTION_FAILED);
                    try {
                        mBluetoothSocket.close();
                        mBluetoothSocket = null;
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                }
            }
        });
        trdConnectToBluetoothDevice.start();
    }

    private void readDataFromSocket() {
        final Thread workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                boolean stopWorker = false;

                InputStream mmInStream = null;

                // Polls available() in a loop that ends on interruption or on the first
                // IOException, such as when the socket is closed.
                while (!Thread.currentThread().isInterrupted() && (stopWorker == false))
                {
                    try
                    {
                        if (mBluetoothSocket != null) {
                            mmInStream = mBluetoothSocket.getInputStream();
                        }
                        int bytesAvail = mmInStream.available();
                        if(bytesAvail > 0) {
                            byte[] packetBytes = new byte[bytesAvail];
                            mmInStream.read(packetBytes);
                            // Forward every received byte to the pipe read by getDataByte()
                            for (int i = 0; i < bytesAvail; i++) {
                                byte b = packetBytes[i];
                                pipe_writer.write(b);
                                // Each byte is written to the pipe before its message is posted,
                                // so a handler that calls getDataByte() once per
                                // STATE_DATA_BYTE_READY finds the byte waiting. For example,
                                // "OK\n" gives three byte messages and one STATE_DATA_COMPLETED,
                                // and the packet is "OK".
                                if(!mCloseRequested) {
                                    onStateChanged(STATE_DATA_BYTE_READY);
                                }
                                // A line ends with "\n", as each command does: it becomes the current
                                // data packet
                                if (b == '\n') {
                                    mBluetoothSocketDataLastStream = mBluetoothSocketDataAll.toString();
                                    mBluetoothSocketDataAll.setLength(0);
                                    if(!mCloseRequested) {
                                        onStateChanged(STATE_DATA_COMPLETED);
                                    }
                                } else {
                                    // The byte is cast straight to char, so ASCII arrives
                                    // unchanged; a "\r" before the "\n" stays in the packet.
                                    mBluetoothSocketDataAll.append((char) b);
                                }
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        stopWorker = true;
                        if(debug_logging) {
                            Log.e("Worker", "Stopped");
                        }
                    }
                }
            }
        });
        workerThread.start();
        if(debug_logging) {
            Log.e("Worker", "Started");
        }
    }


    /**
     * Our broadcast receiver is called when the Bluetooth adapter state changes, we only add this
     * into our intent filter above so that we can tell when Bluetooth has been turned on
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

                // Only STATE_ON moves on; STATE_TURNING_ON and the other states leave the receiver
                // registered and waiting.
                if (state == BluetoothAdapter.STATE_ON) {
                    // Bluetooth has been turned on, unregister this receiver
                    mContext.unregisterReceiver(this);
                    // Continue connecting now that Bluetooth is on
                    onBluetoothEnabled();
                }
            }
        }
    };
}
