package com.lorrabex;

public class PartitionInfo {
    public String visible_name = null;

    // Возможные значения поля, STE_STATE_UNKNOWN = 0, STE_DISARM = 1, STE_ARM = 2, STE_ALARM = 3,  STE_ARMWAIT = 9,
    // STE_ARM_M1 = 10, STE_ARM_M2 = 11, STE_DISARM_M2 = 12, STE_AUTOARM = 13, STE_ALL_SHTREV_INGROUP = 15
    public int state=0;

    // если не 0, то имеется тревога
    public int Phy_state=0;

    /**
     * The partition number is 1-based, and 255 stands for all partitions.
     */
    public int Number=0;
}
