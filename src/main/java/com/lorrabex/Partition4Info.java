/*
 * Groups four PartitionInfo cells into one display row, each starting empty with state 0 and
 * Number 255.
 */
package com.lorrabex;

public class Partition4Info {
    public PartitionInfo[] Info = new PartitionInfo[4];

    public Partition4Info() {
        for (int i = 0; i < Info.length; i++) {
            Info[i] = new PartitionInfo();
            Info[i].visible_name = "";
            Info[i].state = 0;
            Info[i].Number = 255;
            Info[i].Phy_state = 0;
        }

    }
}
