/*
 * Holds one partition's name, 16-byte ShMsk, state values and update flag, starting with an empty
 * name and zeroed mask.
 */
package com.lorrabex.transport;

public class PartitionState {      // хранение СОСТОЯНИЯ РАЗДЕЛА
    public static final int TREV=1, POGAR=2,NORMA=3;
    public String PartitionName;
    public byte []ShMsk;
    public int State,PhysState;
    public boolean UpdateFlag;

    public PartitionState() {
        PartitionName=new String();
        ShMsk=new byte[16];
        UpdateFlag=false;
    }
}
