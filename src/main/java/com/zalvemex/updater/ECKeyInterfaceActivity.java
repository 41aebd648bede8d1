/*
 * Base activity that routes ECKeyClient messages to hooks that subclasses override. BTCallback, a
 * Handler meant for the ECKeyClient constructor, unpacks msg.what and the Integer in msg.obj.
 * STATE_CONNECTED, STATE_DATA_BYTE_READY and STATE_DATA_COMPLETED call their hooks, the error
 * event calls onECKeyError, STATE_CLOSED is only logged and the other states are ignored. The
 * default hooks only record a step number in code.
 */
package com.zalvemex.updater;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class ECKeyInterfaceActivity extends AppCompatActivity {
    protected ECKeyClient client;
    /**
     * Last event seen by the default hooks: 1 connected, 2 byte ready, 3 line completed, 4
     * aborted, 5 error.
     */
    int code = 0;
    /**
     * Created with no Looper argument while the activity is built, so it runs on the main thread's
     * looper, and messages posted from the client's worker threads are handled there.
     */
    protected Handler BTCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An exception from any hook is caught and printed, so it never leaves the message
            // loop.
            try {
                switch (msg.what) {
                    case ECKeyClient.CALLBACK_EVENT_ID_STATE_CHANGED:
                        switch (Integer.parseInt(msg.obj.toString())) {
                            case ECKeyClient.STATE_CLOSED: {
                                Log.d("StateChangeTo", "STATE_CLOSED");
                                break;
                            }
                            case ECKeyClient.STATE_CONNECTED: {
                                Log.d("StateChangeTo", "STATE_CONNECTED");
                                onECKeyConnected();
                                break;
                            }
                            case ECKeyClient.STATE_DATA_COMPLETED: {
                                Log.d("StateChangeTo", "STATE_DATA_COMPLETED");
                                onECKeyDataCompleted();
                                break;
                            }
                            case ECKeyClient.STATE_DATA_BYTE_READY: {
                                Log.d("StateChangeTo", "STATE_DATA_BYTE_READY");
                                onECKeyDataByteReady();
                                break;
                            }

                        }
                        break;
                    case ECKeyClient.CALLBACK_EVENT_ID_STATE_ERROR: {
                        Log.d("Msg", "CALLBACK_EVENT_ID_STATE_ERROR");
                        onECKeyError();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public void onECKeyConnected() {
        code = 1;
    }
    public void onECKeyDataByteReady() {
        code = 2;
    }
    public void onECKeyDataCompleted() {
        code = 3;
    }
    public void onConnectionAborted() { code = 4; }
    public void onECKeyError(){
        code = 5;
    }
}
