/*
 * Shows the bonded Bluetooth devices as name and address rows. Tapping a row creates an
 * ECKeyClient for that address and opens it; the ECKeyInterfaceActivity callbacks then report the
 * connection, at which point reading starts, and each received byte is appended to the data view
 * as two hex digits. Errors replace the state text.
 */
package com.zalvemex.updater;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; choosing one connects to it as an ECKey and shows the
 * connection state and the bytes the device sends.
 */
public class DeviceList extends ECKeyInterfaceActivity {
    /**
     * Parallel to the row labels, so a clicked position indexes the matching address.
     */
    private List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        List<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter or bonded set leaves the list empty.
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }

        ListView list = (ListView) findViewById(R.id.lvdevices);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showState("Connecting to " + addresses.get(position));
                ((TextView) findViewById(R.id.tvdata)).setText("");
                // client and BTCallback are inherited from ECKeyInterfaceActivity; the callbacks
                // below read the client set here.
                client = new ECKeyClient(DeviceList.this, addresses.get(position), BTCallback);
                client.open();
            }
        });
    }

    private void showState(String state) {
        ((TextView) findViewById(R.id.tvstate)).setText(state);
    }

    @Override
    public void onECKeyConnected() {
        // The base class handles the event before the screen is updated.
        super.onECKeyConnected();
        showState("Connected to " + client.getDeviceName());
        // Reading starts only once connected; each byte then comes through onECKeyDataByteReady.
        client.read();
    }

    /**
     * Bytes are shown as two upper-case hex digits, e.g. 10 becomes "0A".
     */
    @Override
    public void onECKeyDataByteReady() {
        super.onECKeyDataByteReady();
        ((TextView) findViewById(R.id.tvdata)).append(String.format("%02X", client.getDataByte()));
    }

    @Override
    public void onECKeyError() {
        super.onECKeyError();
        showState("Connection error");
    }
}
