/*
 * Shows power keys in rows of four through Key_Adapter and keeps those rows in step with the
 * shared data store. A Handler runnable is first posted 500 ms after onCreate and then re-posts
 * itself every 200 ms. Each run calls IndKey4 while MyData is set. IndKey4 counts keys with a
 * nonzero state and resizes the row list in steps of four. It copies each counted key's state,
 * selection and real number into the slots in order, and redraws only on a change or a lost
 * connection. onCreateView sets MyData, the adapter and the list that IndKey4 needs.
 */
package com.lorrabex;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrabex.transport.FulShIndData;
import com.lorrabex.transport.PowerKeyState;

import java.util.ArrayList;

public class Key extends Fragment {
    private int KeySize = 0;
    private boolean Connect = false;
    private Handler TimeHandler = new Handler();
    private ArrayList<Ind8State> Interface;
    private ArrayList<Key4Info> Interface4;
    private Key_Adapter adapter4;
    private ListView list;
    public FulShIndData MyData;
    private int ShSize = 0;
    private boolean UpdateFlag = false;
    private boolean Ind4ShFlag = false;
    private boolean InitTime = true;
    private MainActivity MyActivity;

    /**
     * Sums the natural height of every row, adds 20 px and the dividers between rows; e.g. three
     * 50 px rows with 2 px dividers give 150 + 20 + 4 = 174.
     */
    public static void setListViewHeightBasedOnChildren(ListView Ls) {
        ListAdapter listAdapter = Ls.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, Ls);

            // A 0 spec is MeasureSpec.UNSPECIFIED, so each row reports its own preferred height.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = Ls.getLayoutParams();
        totalHeight+=20;
        params.height = totalHeight + (Ls.getDividerHeight() * (listAdapter.getCount() - 1));
        Ls.setLayoutParams(params);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears partition loop state in the shared store when the fragment stops.
        MyData.ClearAllPartitionSh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyData != null)
            MyData.MyGroup = -1;

        MyData.UpDateData();

        MyActivity.PauseAlarmSound();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView,
                             Bundle savedInstanceState) {
        // Without a container, no view is created.
        if (rootView == null)
            return null;

        View view = inflater.inflate(R.layout.interface_phone, rootView, false);

        MyActivity = (MainActivity) getActivity();
        MyActivity.PauseAlarmSound();

        MyData = MyActivity.fullIndData;

        // Relabels the activity's VZ and SN buttons and sets tabMode 2 for this screen.
        MyActivity.VZ.setText(getResources().getText(
                R.string.ON));
        MyActivity.SN.setText(getResources().getText(
                R.string.OFF));
        MyActivity.tabMode = 2;
        list = (ListView) view.findViewById(R.id.adapter_list);
        if (MyData != null) {
            MyData.MyGroup = -1;
        }

        Interface4 = new ArrayList<Key4Info>();
        adapter4 = new Key_Adapter(getActivity(), Interface4, this);

        list.setAdapter(adapter4);

        // Starts with a fresh empty row list, so the slot count resets to 0 and IndKey4 rebuilds
        // rows from scratch.
        ShSize = 0;
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Removing first keeps a second onCreate from scheduling two parallel checks.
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
            // InitTime is never cleared in this class, so the check repeats every 200 ms until
            // onDestroy removes it.
            if (InitTime == true)
                TimeHandler.postDelayed(this, 200);
            if (MyData != null) {
                IndKey4();
            }
        }
    };

    private void RedrawInterface() {
        adapter4.notifyDataSetChanged();

        MyActivity.PauseAlarmSound();

    }

    private void IndKey4() {
        if (MyData.ConnectFlag == true) {
            Connect = true;
            // KeySize counts only keys with a nonzero state, and it is the number of slots that
            // get filled.
            int ShAll = MyData.PowerKeyAmount;
            KeySize = 0;
            for (int i = 0; i < ShAll; i++) {
                if (MyData.OutKeyState[i].KeyState != 0)
                    KeySize++;
            }
            boolean Resize = false;
            // ShSize is slot capacity in multiples of four; e.g. KeySize 6 from 0 adds two rows
            // (ShSize 8), and KeySize 5 with ShSize 12 removes one row to 8, leaving the smallest
            // multiple of four not below KeySize.
            if (ShSize < KeySize) {
                Resize = false;
                while (ShSize < KeySize) {
                    Interface4.add(new Key4Info());
                    ShSize = ShSize + 4;
                    Resize = true;
                }
            } else {
                Resize = false;
                while (ShSize > KeySize + 3) {
                    Interface4.remove(Interface4.size() - 1);
                    ShSize = ShSize - 4;
                    Resize = true;
                }
            }
            // A row count change needs both an adapter refresh and a new list height.
            if (Resize) {
                adapter4.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(list);
            }
            // y walks OutKeyState across all rows, so each nonzero key fills exactly one slot, in
            // array order.
            int y = 0;
            if (KeySize > 0) {
                // DataIdx advances once per column, so each outer pass fills one row, row =
                // DataIdx / 4.
                for (int DataIdx = 0; DataIdx < KeySize; ) {
                    int base = DataIdx / 4;
                    Key4Info p = Interface4.get(base);
                    for (int col = 0; col < 4; col = col + 1) {
                        if (DataIdx < KeySize) {
                            // Skips zero-state keys; because KeySize counted exactly the nonzero
                            // ones, a match exists for every filled slot.
                            while (y < ShAll)    // начинаем искать свою кнопку
                            {
                                if (MyData.OutKeyState[y].KeyState == 0)
                                    y++;
                                else
                                    break;    // нашли, вышли
                            }

                            PowerKeyState ptr = MyData.OutKeyState[y];
                            y++;
                            int NewKeyState = ptr.KeyState;
                            if (p.Info[col].KeyState != NewKeyState) {
                                p.Info[col].KeyState = NewKeyState;
                                UpdateFlag = true;
                            }
                            if (p.Info[col].Select != ptr.Select) {
                                p.Info[col].Select = ptr.Select;
                                UpdateFlag = true;
                            }
                            // The real key number is copied without setting UpdateFlag, so a
                            // change to it alone does not trigger a redraw.
                            p.Info[col].RealKeyNumber = ptr.RealKeyNumber;
                        } else {
                            // Trailing slots in the last row are blanked with state 0; a slot that
                            // showed a key sets UpdateFlag.
                            if (p.Info[col].KeyState != 0)
                                UpdateFlag = true;
                            p.Info[col].KeyState = 0;
                        }
                        DataIdx++;
                    }
                }
                // Redraws at most once per tick, after all slots are compared.
                if (UpdateFlag) {
                    RedrawInterface();
                    UpdateFlag = false;
                }

            }
        } else {
            // Connect makes the disconnect redraw happen only on the first tick after the link
            // drops.
            if (Connect) {
                RedrawInterface();
                Connect = false;
            }
        }
    }
}
