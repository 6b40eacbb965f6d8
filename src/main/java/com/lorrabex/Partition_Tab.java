package com.lorrabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrabex.transport.FulShIndData;

import java.util.ArrayList;

/**
 * Fragment showing the partitions that PartitionMask enables, four to a row, with the "all" cell
 * last; a timer copies the partition states from FulShIndData into the rows.
 */
public class Partition_Tab extends Fragment {
    // Код запроса, которым MainActivity принимает выбранный раздел
    private static final int IDM_PARTITION = 17;
    // Ячейка "все" приходит от адаптера как 254 и означает группу 0xFF
    private static final int ALL_CELL = 254;

    private boolean Connect = false;
    private Handler TimeHandler = new Handler();
    private ArrayList<Partition4Info> Interface4;
    private Partition_Adapter adapter4;
    private ListView list;
    public FulShIndData MyData;
    private MainActivity MyActivity;

    /**
     * Called by Partition_Adapter with the 0-based partition, or 254 for the "all" cell. The
     * choice goes through MainActivity's IDM_PARTITION branch, then the zone list is rebuilt.
     */
    public void OnClick(int PartitionNumber) {
        Intent data = new Intent();
        data.putExtra("Partition", PartitionNumber == ALL_CELL ? -1 : PartitionNumber);
        MyActivity.onActivityResult(IDM_PARTITION, Activity.RESULT_OK, data);
        MyData.UpDateData();
        IndPartition4();
        adapter4.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView,
                             Bundle savedInstanceState) {
        if (rootView == null)
            return null;

        View view = inflater.inflate(R.layout.interface_phone, rootView, false);

        MyActivity = (MainActivity) getActivity();
        MyData = MyActivity.fullIndData;

        MyActivity.VZ.setText("Взять");
        MyActivity.SN.setText("Снять");
        // Mode 0 marks this tab for the activity.
        MyActivity.tabMode = 0;
        list = (ListView) view.findViewById(R.id.adapter_list);

        Interface4 = new ArrayList<Partition4Info>();
        adapter4 = new Partition_Adapter(getActivity(), Interface4, this);
        list.setAdapter(adapter4);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            TimeHandler.postDelayed(this, 200);
            if (MyData == null || adapter4 == null)
                return;
            if (MyData.ConnectFlag) {
                Connect = true;
                if (IndPartition4() | MyActivity.RedrawTab())
                    adapter4.notifyDataSetChanged();
            } else if (Connect) {
                // One redraw when the link drops.
                Connect = false;
                adapter4.notifyDataSetChanged();
            }
        }
    };

    /**
     * Fills the rows with the enabled partitions and the "all" cell; returns whether any cell
     * changed.
     */
    private boolean IndPartition4() {
        ArrayList<Integer> numbers = new ArrayList<Integer>();
        if (MyData.CheckCurrentStatePartition()) {
            for (int i = 0; i < FulShIndData.PartitionMax; i++)
                if ((MyData.PartitionMask & (1 << i)) != 0)
                    numbers.add(i + 1);
            numbers.add(255);
        }
        boolean changed = false;
        int rows = (numbers.size() + 3) / 4;
        while (Interface4.size() < rows) {
            Interface4.add(new Partition4Info());
            changed = true;
        }
        while (Interface4.size() > rows) {
            Interface4.remove(Interface4.size() - 1);
            changed = true;
        }
        for (int k = 0; k < rows * 4; k++) {
            PartitionInfo cell = Interface4.get(k / 4).Info[k % 4];
            int number = 255, state = 0, phy = 0;
            if (k < numbers.size()) {
                number = numbers.get(k);
                if (number == 255) {
                    state = MyData.AllShTrevSatate;
                } else {
                    state = MyData.Partition[number - 1].State;
                    phy = MyData.Partition[number - 1].PhysState;
                }
            }
            if (cell.Number != number || cell.state != state || cell.Phy_state != phy) {
                cell.Number = number;
                cell.state = state;
                cell.Phy_state = phy;
                changed = true;
            }
        }
        return changed;
    }
}
