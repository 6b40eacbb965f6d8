/*
 * Turns one GATT connection to a BLE module into a byte link for DataFromSmartParser. initialize
 * must run first: it stores the shared FulShIndData and creates the parser that the callback uses.
 * connect drops any earlier link and starts a new one, and the callback then runs connected,
 * services discovered, notifications on and password written. After that, each notification is
 * parsed and any reply is written back. Unbinding closes the link.
 */
package com.lorrabex.BtmTransport;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorrabex.transport.DataFromSmartParser;
import com.lorrabex.transport.FulShIndData;

import java.util.Arrays;
import java.util.UUID;

/**
 * Bound service for the BLE module: one GATT link to the module's serial characteristic. The BLE
 * password is written first; every notified value goes to one DataFromSmartParser, and each reply
 * it leaves in FullIndData.SendBuffer is written back to the characteristic.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    // Последовательный сервис BLE модуля и его характеристика
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Used both ways: the module's data arrives as notifications on it, and replies are written to
     * it.
     */
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * This descriptor is written with ENABLE_NOTIFICATION_VALUE so that the module itself starts
     * sending notifications. setCharacteristicNotification alone only turns on delivery on the
     * phone's side.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetooth;
    private BluetoothGatt gatt;
    /**
     * Set only after service discovery on the current connection and cleared by close. While it is
     * null, write drops every value.
     */
    private BluetoothGattCharacteristic serial;
    /**
     * Shared with the app, which reads ConnectFlag from it. The disconnect callback clears that
     * flag.
     */
    private FulShIndData FullIndData;
    private DataFromSmartParser parser;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind keeps a GATT connection from outliving the last bound client.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Keeps the shared data and the adapter; false when the device has no Bluetooth.
     */
    public boolean initialize(FulShIndData FullIndData) {
        this.FullIndData = FullIndData;
        // A new parser is made on each initialize, so parser state starts fresh with the given
        // data object.
        parser = new DataFromSmartParser(FullIndData);
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager gives a null adapter, which makes initialize return false and makes
        // connect refuse every address.
        bluetooth = manager == null ? null : manager.getAdapter();
        return bluetooth != null;
    }

    public boolean connect(String address) {
        // checkBluetoothAddress accepts only the upper-case colon form such as 00:11:22:AA:BB:CC.
        // A lower-case address makes connect return false without trying.
        if (bluetooth == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return false;
        // Closing first keeps at most one GATT handle alive.
        close();
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        Log.d(TAG, "connectGatt " + address);
        // With autoConnect false this is a direct connection attempt. All events go to the single
        // callback field.
        gatt = device.connectGatt(this, false, callback);
        // A true result means only that the attempt started. The connection itself is reported
        // later through onConnectionStateChange.
        return gatt != null;
    }

    public void close() {
        if (gatt == null)
            return;
        // The fields are cleared before the old handle is shut down. As a result, write finds
        // serial null and a later close returns at once.
        BluetoothGatt old = gatt;
        gatt = null;
        serial = null;
        old.disconnect();
        old.close();
    }

    private void write(BluetoothGatt current, byte[] value) {
        // Writes made before discovery finishes, or after close, are dropped without error.
        if (serial == null)
            return;
        serial.setValue(value);
        current.writeCharacteristic(serial);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "connected, discoverServices");
                // Service discovery is only possible once connected. Its result arrives in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "disconnected");
                // Only the flag is cleared here. The gatt handle stays set until close or the next
                // connect.
                FullIndData.ConnectFlag = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERIAL_SERVICE);
            // If the module lacks the service, serial keeps the null that close left, and every
            // later write is skipped.
            if (service == null)
                return;
            serial = service.getCharacteristic(SERIAL_CHARACTERISTIC);
            if (serial == null)
                return;
            g.setCharacteristicNotification(serial, true);
            BluetoothGattDescriptor config = serial.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Writing the descriptor tells the module to send notifications, on top of the
                // local setting made just above.
                g.writeDescriptor(config);
            }
            // Пароль BLE модуля, модуль отвечает PSW_FLAG если он неверен
            if (FullIndData.DevicePSW != null)
                write(g, FullIndData.DevicePSW.getBytes());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value == null)
                return;
            // Holding the service's lock makes one notification's clear, parse and reply run as a
            // single step against any other holder of the same lock.
            synchronized (BluetoothLeService.this) {
                // Cleared first so that only a reply made from this value is sent, never a stale
                // one.
                FullIndData.SendBufferLen = 0;
                parser.BtParser(value, value.length);
                if (FullIndData.SendBufferLen > 0) {
                    // Only the filled part of SendBuffer is sent. For example, SendBufferLen 5
                    // gives a 5-byte write whatever the buffer's size.
                    byte[] reply = Arrays.copyOf(FullIndData.SendBuffer, FullIndData.SendBufferLen);
                    // Reset before the write, so the next notification starts from an empty reply.
                    FullIndData.SendBufferLen = 0;
                    write(g, reply);
                }
            }
        }
    };
}
