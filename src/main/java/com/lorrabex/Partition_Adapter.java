/*
 * Backs a list in which each row shows four partition buttons from one Partition4Info. Before
 * drawing, getView refreshes each cell's state and alarm flag from Par.MyData.Partition, writing
 * them back into the shared row objects, but only when CheckCurrentStatePartition allows it. A
 * cell with Number 255 stands for all partitions, labelled "все". It takes its state from
 * AllShTrevSatate. The background comes from the state, the text colour from Phy_state, and the
 * partition numbered MyGroup+1 is highlighted. onClick resolves the pressed cell and hands its
 * zero-based partition index to Par.OnClick, then redraws.
 */
package com.lorrabex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lorrabex.transport.PartitionState;

import java.util.ArrayList;

public class Partition_Adapter extends BaseAdapter implements View.OnClickListener {
    ArrayList<Partition4Info> data = new ArrayList<Partition4Info>();
    Resources res;
    float NormalTexSize;
    float SelectTextSize;
    Partition_Tab Par;
    /**
     * One-based number of the highlighted partition; getView overwrites it from MyGroup+1, so the
     * value set in onClick lasts only until the next redraw.
     */
    int SelectKey = 1;

    // Максимальное кол-во разделов в одной строке
    private static final int LINE_KEY_MAX = 4;

    // Состояния раздела
    private static final int STE_DISARM = 1;
    private static final int STE_ARM = 2;
    private static final int STE_DRV_ALARM = 3;
    private static final int STE_ARMWAIT = 9;
    private static final int STE_ARM_M1 = 10;
    private static final int STE_ARM_M2 = 11;
    private static final int STE_DISARM_M2 = 12;
    private static final int STE_AUTOARM = 13;
    private static final int STE_ALL_SHTREV_INGROUP = 15;

    /**
     * Finds the cell from the button id (sh_1 to sh_4 give columns 0 to 3) and the row from the
     * index tag set in getView.
     */
    public void onClick(View btn) {
        int Line = 0;
        int K = 255;

        if(btn.getId() == R.id.partition || btn.getId() == R.id.sh_1) {
            Line = 0;
        } else if(btn.getId() == R.id.sh_2) {
            Line = 1;
        } else if(btn.getId() == R.id.sh_3) {
            Line = 2;
        } else if(btn.getId() == R.id.sh_4) {
            Line = 3;
        } else {
            Line = 255;
        }

        String str = btn.getTag().toString();
        int i = Integer.parseInt(str);
        Partition4Info sh4 = data.get(i);

        // Cells with state 0 are empty and do not call Par.OnClick.
        if(sh4.Info[Line].state != 0) {
            // Number is one-based, so partition 3 gives K 2; the all cell, Number 255, gives K
            // 254.
            K = sh4.Info[Line].Number - 1;

            Par.OnClick(K);

            SelectKey = K + 1;
        }
        // Redraws every row, which also rereads the current partition states.
        notifyDataSetChanged();
    }

    public Partition_Adapter(Context ctx, ArrayList<Partition4Info> data, Partition_Tab Par) {
        if(data != null) {
            this.data = data;
            this.Par = Par;
        }
        context = ctx;

        // Resources and text sizes are read only when a context is given; getView relies on both.
        if(context != null) {
            res = context.getResources();
            NormalTexSize = res.getDimension(R.dimen.NormalTexSize);
            SelectTextSize = res.getDimension(R.dimen.SelectTextSize);
        }
    }

    Context context;

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int i, View convertView, ViewGroup parent) {

        String  line;
        PartitionState Part;

        LayoutInflater mInflater = LayoutInflater.from(context);

        View sm = convertView;
        if(sm == null) {
            sm = mInflater.inflate(R.layout.key_line4, parent, false);
        }

        Partition4Info sh4;
        sh4 = data.get(i);

        Button[] btns = new Button[LINE_KEY_MAX];

        btns[0] = (Button) sm.findViewById(R.id.sh_1);
        btns[0].setTag(String.valueOf(i));
        btns[0].setOnClickListener(this);

        btns[1] = (Button) sm.findViewById(R.id.sh_2);
        btns[1].setTag(String.valueOf(i));
        btns[1].setOnClickListener(this);

        btns[2] = (Button) sm.findViewById(R.id.sh_3);
        btns[2].setTag(String.valueOf(i));
        btns[2].setOnClickListener(this);

        btns[3] = (Button) sm.findViewById(R.id.sh_4);
        btns[3].setTag(String.valueOf(i));
        btns[3].setOnClickListener(this);

        // With MyGroup 2, partition 3 is the one drawn highlighted.
        SelectKey = Par.MyData.MyGroup + 1;

        // When the check fails, the values already stored in the row objects are drawn unchanged.
        if (Par.MyData.CheckCurrentStatePartition() == true) {
            for (int j = 0; j < LINE_KEY_MAX; j++) {
                if(sh4.Info[j].Number != 255) {
                    // Numbers 1 to 254 index Partition at Number-1; a cell numbered 0 keeps its
                    // stored values.
                    if(sh4.Info[j].Number  > 0) {
                        Part = Par.MyData.Partition[sh4.Info[j].Number - 1];
                        sh4.Info[j].state = Part.State;
                        sh4.Info[j].Phy_state = Part.PhysState;
                    }
                } else {
                    // The all cell is updated only if it is already non-zero, so an all cell that
                    // started empty stays hidden.
                    if(sh4.Info[j].state != 0) {
                        sh4.Info[j].state = Par.MyData.AllShTrevSatate;
                    }
                }
            }
        }

        for (int j = 0; j < LINE_KEY_MAX; j++) {
            if(sh4.Info[j].state != 0) {

                // Font and pixel size mark the highlighted partition; the size is set after the
                // style so it takes effect.
                if(SelectKey == sh4.Info[j].Number){
                    btns[j].setTextAppearance(context , R.style.SelectFont);
                    btns[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, SelectTextSize);
                } else {
                    btns[j].setTextAppearance(context , R.style.NormalFont);
                    btns[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, NormalTexSize);
                }

                // Each known state gets its own background, except STE_ARMWAIT, which shares the
                // armed one; any other non-zero code gets the unknown background.
                if(sh4.Info[j].state == STE_DRV_ALARM) {
                    btns[j].setBackgroundResource(R.drawable.item_background_alert);
                }
                else if(sh4.Info[j].state == STE_DISARM) {
                    btns[j].setBackgroundResource(R.drawable.item_background_disarm);
                } else if(sh4.Info[j].state == STE_ARM) {
                    btns[j].setBackgroundResource(R.drawable.item_background_arm);
                } else if(sh4.Info[j].state == STE_ARMWAIT) {
                    btns[j].setBackgroundResource(R.drawable.item_background_arm);
                } else if(sh4.Info[j].state == STE_ARM_M1) {
                    btns[j].setBackgroundResource(R.drawable.item_background_tactic_arm);
                } else if(sh4.Info[j].state == STE_DISARM_M2) {
                    btns[j].setBackgroundResource(R.drawable.item_background_tactic_disarm);
                } else if(sh4.Info[j].state == STE_AUTOARM) {
                    btns[j].setBackgroundResource(R.drawable.item_background_defecting);
                } else if(sh4.Info[j].state == STE_ARM_M2) {
                    btns[j].setBackgroundResource(R.drawable.item_background_tactic_arm_by_exit);
                } else if(sh4.Info[j].state == STE_ALL_SHTREV_INGROUP) {
                    // For this state the label is written here, and the colour and label block
                    // below is skipped. A numbered cell shows its Number.
                    btns[j].setBackgroundColor(Color.WHITE);
                    if(sh4.Info[j].Number != 255) {
                        btns[j].setText(String.valueOf(sh4.Info[j].Number));
                    } else {
                        btns[j].setText("все");
                    }
                } else {
                    btns[j].setBackgroundResource(R.drawable.item_background_unknown);
                }

                // Text colour follows Phy_state: alarm colour when non-zero, normal otherwise.
                if(sh4.Info[j].state != STE_ALL_SHTREV_INGROUP) {
                    if (sh4.Info[j].Phy_state != 0) {
                        // есть тревога в шлейфах раздела
                        btns[j].setTextColor(res.getColor(R.color.item_text_color_alarm));
                    } else {
                        btns[j].setTextColor(res.getColor(R.color.item_text_color_normal));
                    }

                    // The highlighted partition is shown in angle brackets, e.g. Number 3 with
                    // SelectKey 3 reads "<3>".
                    if(sh4.Info[j].Number != 255) {
                        if(SelectKey != sh4.Info[j].Number){
                            btns[j].setText(String.valueOf(sh4.Info[j].Number));
                        } else {
                            line = "<" + String.valueOf(sh4.Info[j].Number) + ">";
                            btns[j].setText(line);
                        }
                    } else {
                        btns[j].setText("все");
                    }
                }
            } else {
                // Empty cells get a transparent background and no label.
                btns[j].setBackgroundColor(0);
                btns[j].setText("");
            }
        }
        return sm;
    }
}
