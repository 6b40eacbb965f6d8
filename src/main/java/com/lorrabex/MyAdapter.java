/*
 * Shows each DeviceName entry as a two-line row: a title and the device's MAC address. Unbonded
 * devices are drawn in red.
 */
package com.lorrabex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {
    ArrayList<DeviceName> data = new ArrayList<DeviceName>();

    Context context;

    public MyAdapter(Context ctx, ArrayList<DeviceName> data) {
        if (data != null) {
            this.data = data;
        }

        context = ctx;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Fills a reused or newly inflated my_item row from entry i; both text colours are set each
     * time, because a recycled row may still carry the other colour.
     */
    public View getView(int i, View convertView, ViewGroup parent) {

        String item_txt;

        LayoutInflater mInflater = LayoutInflater.from(context);

        View sm = convertView;
        if (sm == null) {
            sm = mInflater.inflate(R.layout.my_item, parent, false);
        }
        TextView tv = (TextView)sm.findViewById(R.id.item_headerText);
        TextView item_subHeaderText = (TextView)sm.findViewById(R.id.item_subHeaderText);
        BluetoothDevice device;
        String visible_name;

        device = data.get(i).device;
        visible_name = data.get(i).visible_name;

        // Bonded devices are black, any other bond state is red, on both lines.
        if(device.getBondState() ==  BluetoothDevice.BOND_BONDED) {
            tv.setTextColor(Color.BLACK);
            item_subHeaderText.setTextColor(Color.BLACK);
        } else {
            tv.setTextColor(Color.RED);
            item_subHeaderText.setTextColor(Color.RED);
        }

        // With no visible_name the title is the device's own name; otherwise it is both, e.g.
        // "Gate (dev1)".
        if(visible_name == null) {
            tv.setText(device.getName());
        } else {
            item_txt = visible_name + " (" + device.getName() + ")";
            tv.setText(item_txt);
        }
        // The second line is the fixed prefix followed by the device address.
        item_txt = "Мак адрес " + device.getAddress();
        item_subHeaderText.setText(item_txt);

        return sm;
    }
}
