/*
 * Pairs a discovered Bluetooth device with its saved display name, which is null when there is
 * none.
 */
package com.lorrabex;

import android.bluetooth.BluetoothDevice;

public class DeviceName{
	public String visible_name=null;
	public BluetoothDevice device = null;
}
