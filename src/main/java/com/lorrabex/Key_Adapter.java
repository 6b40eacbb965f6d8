/*
 * Backs a list in which each row shows up to four key buttons taken from one Key4Info. getView
 * inflates or reuses the key_line4 row and tags each button with its row index. It registers the
 * adapter as their click listener and draws each cell from its KeyState, Par.MyData.ConnectFlag
 * and the Select flag in Par.MyData.OutKeyState. onClick turns the tag and button id back into a
 * row and column, flips that key's Select flag in the same shared array, and asks the list to
 * redraw, so the next getView shows the new font.
 */
package com.lorrabex;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lorrabex.transport.FulShIndData;

import java.util.ArrayList;

public class Key_Adapter extends BaseAdapter implements View.OnClickListener {
    public FulShIndData MyData;
    ArrayList<Key4Info> data = new ArrayList<Key4Info>();
    Resources res;
    float NormalTexSize;
    float SelectTextSize;
    Key Par;
    /**
     * One-based number of the key last toggled in onClick, starting at 1.
     */
    int SelectKey = 1;

    // Максимальное кол-во клавиш в одной строке
    private static final int LINE_KEY_MAX = 4;

    public void onClick(View btn) {
        int Line = 0;
        int K = 255;

        // Maps the pressed button to its column in the row, sh_1 to sh_4 giving 0 to 3; a
        // partition button counts as column 0.
        if (btn.getId() == R.id.partition || btn.getId() == R.id.sh_1) {
            Line = 0;
        } else if (btn.getId() == R.id.sh_2) {
            Line = 1;
        } else if (btn.getId() == R.id.sh_3) {
            Line = 2;
        } else if (btn.getId() == R.id.sh_4) {
            Line = 3;
        } else {
            Line = 255;
        }

        // getView stored the row index as a decimal string, so a tag of "2" selects data.get(2).
        String str = btn.getTag().toString();
        int i = Integer.parseInt(str);
        Key4Info sh4 = data.get(i);

        // A click on an empty cell (KeyState 0) changes no flag but still triggers the redraw
        // below.
        if (sh4.Info[Line].KeyState != 0) {
            // RealKeyNumber is one-based, so key 5 toggles OutKeyState[4].
            K = sh4.Info[Line].RealKeyNumber - 1;

            if (Par.MyData.OutKeyState[K].Select == true) {
                Par.MyData.OutKeyState[K].Select = false;
            } else {
                Par.MyData.OutKeyState[K].Select = true;
            }
            SelectKey = K + 1;
        }
        // Forces getView to run again, which reads the toggled Select flag to pick the font.
        notifyDataSetChanged();
    }

    /**
     * The two text sizes are read once here and reused for every cell, so ctx must be non-null.
     */
    public Key_Adapter(Context ctx, ArrayList<Key4Info> data, Key Par) {
        if (data != null) {
            this.data = data;
            this.Par = Par;
        }

        context = ctx;
        res = context.getResources();
        NormalTexSize = res.getDimension(R.dimen.NormalTexSize);
        SelectTextSize = res.getDimension(R.dimen.SelectTextSize);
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

        LayoutInflater mInflater = LayoutInflater.from(context);

        View sm = convertView;
        // Rows are recycled; the layout is inflated only when the list has no old view to hand
        // back.
        if (sm == null) {
            sm = mInflater.inflate(R.layout.key_line4, parent, false);
        }

        Key4Info sh4;
        sh4 = data.get(i);

        Button[] btns = new Button[LINE_KEY_MAX];

        // Tag and listener are set on every call because a recycled row may have belonged to
        // another index.
        btns[0] = (Button)sm.findViewById(R.id.sh_1);
        btns[0].setTag(String.valueOf(i));
        btns[0].setOnClickListener(this);

        btns[1] = (Button)sm.findViewById(R.id.sh_2);
        btns[1].setTag(String.valueOf(i));
        btns[1].setOnClickListener(this);

        btns[2] = (Button)sm.findViewById(R.id.sh_3);
        btns[2].setTag(String.valueOf(i));
        btns[2].setOnClickListener(this);

        btns[3] = (Button)sm.findViewById(R.id.sh_4);
        btns[3].setTag(String.valueOf(i));
        btns[3].setOnClickListener(this);

        for(int j=0; j < LINE_KEY_MAX; j++) {
            if (sh4.Info[j].KeyState != 0) {
                // While not connected, even a non-empty cell is blanked like an empty one.
                if (Par.MyData.ConnectFlag) {
                    if (sh4.Info[j].KeyState == 3) {
                        btns[j].setBackgroundResource(R.drawable.item_background_alert);
                    } else if (sh4.Info[j].KeyState == 1) {
                        btns[j].setBackgroundResource(R.drawable.item_background_disarm);
                    } else if (sh4.Info[j].KeyState == 2) {
                        btns[j].setBackgroundResource(R.drawable.item_background_arm);
                    }
                    btns[j].setTextColor(res.getColor(R.color.item_text_color_normal));
                    // The pixel size is set after the text appearance, so it replaces whatever
                    // size the style carries.
                    if (Par.MyData.OutKeyState[sh4.Info[j].RealKeyNumber - 1].Select == true) {
                        btns[j].setTextAppearance(context, R.style.SelectFont);
                        btns[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, SelectTextSize);
                    } else {
                        btns[j].setTextAppearance(context, R.style.NormalFont);
                        btns[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, NormalTexSize);
                    }
                    // A key with RealKeyNumber 7 is labelled "K7".
                    line = "K" + String.valueOf(sh4.Info[j].RealKeyNumber);
                    btns[j].setText(line);

                } else {
                    btns[j].setBackgroundColor(0);
                    btns[j].setText("");
                }
            } else {
                btns[j].setBackgroundColor(0);
                btns[j].setText("");
            }
        }
        return sm;
    }
}
