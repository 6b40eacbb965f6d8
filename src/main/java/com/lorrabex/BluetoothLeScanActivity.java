/*
 * Lets the user pick a Bluetooth LE device. onCreate asks the radio to turn on and tries to start
 * a scan at once. If no scanner exists yet, the radio-on broadcast starts the scan later. Each
 * scan result adds one row per address, named from the configuration database, and a tap returns
 * the device with RESULT_OK while Back returns RESULT_CANCELED. The scan stops in onStop, and the
 * receiver and database are released in onDestroy.
 */
package com.lorrabex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks a BLE device from a BluetoothLeScanner scan and returns it to the caller via setResult;
 * devices are listed once each, with the custom names stored by BluetoothScanActivity.
 */
public class BluetoothLeScanActivity extends ActionBarActivity {
    /**
     * One entry per distinct address, in the order first seen. The list adapter shows this same
     * list, so each add must be followed by notifyDataSetChanged.
     */
    private ArrayList<DeviceName> foundDevices;
    private MyAdapter adapter;
    /**
     * Stays null until a scanner could be obtained. The receiver also reads it as the sign that no
     * scan has started yet.
     */
    private BluetoothLeScanner scanner;
    private ConfigDataBase configHelper;
    private SQLiteDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_box);

        configHelper = new ConfigDataBase(this);
        // Kept open for the activity's whole life so each new device can be looked up. It is
        // closed in onDestroy before its helper.
        database = configHelper.getReadableDatabase();

        foundDevices = new ArrayList<DeviceName>();
        adapter = new MyAdapter(this, foundDevices);
        ListView list = (ListView) findViewById(R.id.adapter_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes foundDevices directly, because the adapter was built on
                // this same list.
                BluetoothDevice device = foundDevices.get(position).device;
                Intent intent = new Intent();
                intent.putExtra("BtmDevice", device.getAddress());
                intent.putExtra("BtmDeviceName", device.getName());
                // This is null when the database holds no name for the address, since loadName
                // then returns null.
                intent.putExtra("DeviceName", foundDevices.get(position).visible_name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        BluetoothAdapter bluetooth = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // enable() only asks for the radio to turn on, so the startScan call just after may find
        // no scanner yet and leave the start to radioOn.
        bluetooth.enable();
        startScan();
        // The receiver is registered after the first startScan. If the radio was already on,
        // scanner is set and the receiver then ignores later STATE_ON broadcasts.
        registerReceiver(radioOn, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** The adapter has a scanner only while its radio is on; without one no scan starts. */
    private void startScan() {
        scanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(scanCallback);
    }

    /** With the radio still turning on there is no scanner yet; the scan starts once it is on. */
    private final BroadcastReceiver radioOn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The scanner == null test keeps a repeated STATE_ON from starting a second scan with
            // the same callback. An intent without the extra yields 0, which does not match
            // STATE_ON.
            if (scanner == null && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON)
                startScan();
        }
    };

    @Override
    public void onBackPressed() {
        // The result intent carries no extras, so the caller gets no device on cancel.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // scanner is null only when no scan was ever started, so there is nothing to stop.
        if (scanner != null)
            scanner.stopScan(scanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(radioOn);
        database.close();
        configHelper.close();
    }

    /**
     * Looks up the stored DEVICENAME for one DEVICEADDRESS. The address is bound as a selection
     * argument, and null is returned when no row matches.
     */
    private String loadName(String address) {
        Cursor cursor = database.query(ConfigDataBase.TABLE_NAME,
                new String[] {ConfigDataBase.DEVICENAME},
                ConfigDataBase.DEVICEADDRESS + "=?", new String[] {address}, null, null, null);
        // When several rows share the address, only the first row's name is used.
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The scanner reports the same device again and again. A matching address returns
            // early, so five reports of one device still give one row and one database query.
            for (DeviceName known : foundDevices)
                if (known.device.getAddress().equals(device.getAddress()))
                    return;
            Log.d("BLUETOOTH_CLIENT", "Found BLE device " + device.getAddress());
            DeviceName found = new DeviceName();
            found.device = device;
            // The name is read once per device, on its first sighting.
            found.visible_name = loadName(device.getAddress());
            foundDevices.add(found);
            adapter.notifyDataSetChanged();
        }
    };
}
