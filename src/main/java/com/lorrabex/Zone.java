/*
 * Shows the zones of the current group as a grid whose row size is chosen once per view from the
 * Sh8mode preference. A handler loop starts 500 ms after onCreate and repeats every 200 ms. Each
 * tick, IndZone resizes the row list and copies each zone's state into its cell, and the adapter
 * is notified only when a cell changed or the activity asks for a redraw. One more redraw follows
 * when the link drops.
 */
package com.lorrabex;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorrabex.transport.FulShIndData;
import com.lorrabex.transport.IndState;

import java.util.ArrayList;

/**
 * Fragment showing the zones of the current group, four to a row through Interface_Adapter, or
 * eight to a row through Interface_Adapter8 when the Sh8mode setting is on; a timer copies the
 * zone states from FulShIndData into the rows.
 */
public class Zone extends Fragment {
    /**
     * Whether the last tick saw the link up. It lets a drop cause exactly one redraw instead of
     * one every tick.
     */
    private boolean Connect = false;
    private Handler TimeHandler = new Handler();
    /**
     * Only one of Interface4 and Interface8 is created, the one that matches Sh8mode.
     */
    private ArrayList<Ind4State> Interface4;
    private ArrayList<Ind8State> Interface8;
    /**
     * Holds whichever adapter was built. It is null until onCreateView, so the timer does nothing
     * before then.
     */
    private BaseAdapter adapter;
    private ListView list;
    public FulShIndData MyData;
    private MainActivity MyActivity;
    /**
     * Read when the view is created. IndZone relies on it to pick the list that actually exists.
     */
    private boolean Sh8mode;

    @Override
    public void onResume() {
        super.onResume();
        // MyData is set only in onCreateView, so it can still be null here.
        if (MyData != null)
            MyData.UpDateData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView,
                             Bundle savedInstanceState) {
        // Without a container, no view is made and the fields stay null.
        if (rootView == null)
            return null;

        View view = inflater.inflate(R.layout.interface_phone, rootView, false);

        MyActivity = (MainActivity) getActivity();
        // Showing the zone view pauses the alarm sound.
        MyActivity.PauseAlarmSound();
        MyData = MyActivity.fullIndData;

        MyActivity.VZ.setText("Взять");
        MyActivity.SN.setText("Снять");
        // Mode 1 marks this tab for the activity.
        MyActivity.tabMode = 1;
        list = (ListView) view.findViewById(R.id.adapter_list);

        // Defaults to false, so the four-to-a-row layout is used unless the preference is set.
        Sh8mode = PreferenceManager.getDefaultSharedPreferences(MyActivity)
                .getBoolean("Sh8mode", false);
        if (Sh8mode) {
            Interface8 = new ArrayList<Ind8State>();
            Interface_Adapter8 adapter8 = new Interface_Adapter8(MyActivity, Interface8);
            adapter8.Init(MyData);
            adapter = adapter8;
        } else {
            Interface4 = new ArrayList<Ind4State>();
            Interface_Adapter adapter4 = new Interface_Adapter(MyActivity, Interface4);
            adapter4.Init(MyData, MyActivity);
            adapter = adapter4;
        }
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the callback first keeps a repeated onCreate from queueing a second loop.
        TimeHandler.removeCallbacks(ChangeCheck);
        TimeHandler.postDelayed(ChangeCheck, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TimeHandler.removeCallbacks(ChangeCheck);
    }

    private Runnable ChangeCheck = new Runnable() {
        public void run() {
            // Reposting comes first, so the loop keeps going even when this tick returns early.
            TimeHandler.postDelayed(this, 200);
            if (MyData == null || adapter == null)
                return;
            if (MyData.ConnectFlag) {
                Connect = true;
                // The non-short-circuit | makes both IndZone and RedrawZone run every tick. With
                // || a change found by IndZone would skip RedrawZone.
                if (IndZone() | MyActivity.RedrawZone())
                    adapter.notifyDataSetChanged();
            } else if (Connect) {
                // One redraw when the link drops.
                Connect = false;
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Copies the zones of the current group into rows of four or eight; returns whether any row
     * changed.
     */
    private boolean IndZone() {
        int lineSize = Sh8mode ? 8 : 4;
        int rowCount = Sh8mode ? Interface8.size() : Interface4.size();
        // This is a ceiling division. With 10 zones, four-wide gives (10+3)/4 = 3 rows, or 12
        // cells with 2 blank, and eight-wide gives (10+7)/8 = 2 rows.
        int rows = (MyData.PartitionShSize + lineSize - 1) / lineSize;
        boolean changed = false;
        // Rows are only added or removed at the end, so existing cells keep their objects and
        // values.
        while (rowCount < rows) {
            if (Sh8mode)
                Interface8.add(new Ind8State());
            else
                Interface4.add(new Ind4State());
            rowCount++;
            changed = true;
        }
        while (rowCount > rows) {
            rowCount--;
            if (Sh8mode)
                Interface8.remove(rowCount);
            else
                Interface4.remove(rowCount);
            changed = true;
        }
        for (int k = 0; k < rows * lineSize; k++) {
            IndState cell = Sh8mode ? Interface8.get(k / 8).State[k % 8]
                    : Interface4.get(k / 4).State[k % 4];
            // Cells past the last zone are compared with a fresh IndState, so leftover values are
            // blanked.
            IndState zone = k < MyData.PartitionShSize ? MyData.GetPartitionShState(k) : new IndState();
            // Only these six fields are compared and copied. A difference in any other IndState
            // field does not count as a change.
            if (cell.LogicState != zone.LogicState || cell.PhysState != zone.PhysState
                    || cell.ShType != zone.ShType || cell.Tactics != zone.Tactics
                    || cell.FullShNumber != zone.FullShNumber || cell.Select != zone.Select) {
                cell.LogicState = zone.LogicState;
                cell.PhysState = zone.PhysState;
                cell.ShType = zone.ShType;
                cell.Tactics = zone.Tactics;
                cell.FullShNumber = zone.FullShNumber;
                cell.Select = zone.Select;
                changed = true;
            }
        }
        return changed;
    }
}
