/*
 * Decodes the tags carried in one received UI frame and writes their contents into a shared
 * FulShIndData object. The constructor does all the work: it asks TegFrame for tags 0 to 9 in
 * turn, stops at the first index that yields no tag, skips tags with no payload, and hands each
 * remaining tag to a handler chosen by its type byte. Handlers unpack fixed byte offsets and
 * nibbles into fields of IData, so that object must already hold its arrays of entry states,
 * partitions and keys. Result stays 0 unless an unknown tag type is seen.
 */
package com.lorrabex.transport;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ParserIDataBtm {
    private final static int Ok = 0;
    private final static int NoTeg = 1;
    private final static byte FULLIND = (byte)0x70;
    private final static byte IND = (byte)0x80;
    private final static byte PARTITION = (byte)0x82;
    private final static byte PARTITION_NAME = (byte)0x83;
    private final static byte HARD_VERS = (byte)0x76;
    private final static byte NET_STATE_BTM = (byte)0x71;
    private final static byte IND_POWER_KEY=(byte) 0x7C ;
    private final static byte PSW = (byte)0x75;
    private final static byte IND_STRING = (byte)0x86;
    private final static byte PSW_FLAG= (byte)0x90;
    private final static byte ERROR_TEG = 0;
    /**
     * Result is 0, or, for the last unknown tag seen, its signed type byte shifted left 8 plus
     * NoTeg; a tag of type 0x72 gives 0x7201.
     */
    public int Result=Ok;

    /**
     * Counts of entries carried by the current frame; each indication handler resets them to 1 and
     * raises them to the highest filled index plus one.
     */
    private int ShSizeFull = 0;
    private int ShSizeGroup = 0;

    public ParserIDataBtm(UIFrame FrameTeg, FulShIndData IData)
    {
        // Each ParserTegFrame call walks the frame from its start to tag i, so a frame is read for
        // at most ten tags; a nonzero return means there is no tag at i and ends the loop.
        for(byte i=0;i<10;i++) {
            TegFrame TegIn = new TegFrame();
            if (TegIn.ParserTegFrame(FrameTeg,i) !=0) break;
            // Len is the length byte minus the type byte, so a tag whose length byte is 1 lands
            // here and is skipped, whatever its type.
            if (TegIn.Len == 0) continue;           //  если пустой тег
            switch (TegIn.TegType) {        // если тег исправен
                // A tag of type 0 wipes key, full and partition entry data and turns polling off.
                case ERROR_TEG:
                    IData.ClearAllKey();
                    IData.ClearAllFullSh();
                    IData.ClearAllPartitionSh();
                    IData.BtmPolling = false;
                    break;

                case IND_STRING:
                    // Only an info string whose first byte is 0 is taken; bytes 1 to Len-1 are
                    // decoded as Cp1251, and MakeFlag is set even if decoding throws.
                    if (TegIn.TegData[0] == 0) {
                        Log.d("NOTEG", "INF0=" + new MessageHex(TegIn.Len, TegIn.TegData).string);
                        try {
                            IData.InfoSting = new String(TegIn.TegData, 1, TegIn.Len - 1, "Cp1251");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        IData.MakeFlag = FulShIndData.fINFO;
                    }
                    break;

                case IND:
                    // Either indication tag marks the link as connected before its entries are
                    // parsed.
                    IData.BLE_STATE = FulShIndData.BLE_CONNECT;
                    IndGroup(IData, TegIn);
                    break;

                case FULLIND:
                    IData.BLE_STATE = FulShIndData.BLE_CONNECT;
                    IndFull(IData, TegIn);
                    break;

                case PARTITION:
                    PartitionState(IData, TegIn);
                    break;

                case PARTITION_NAME:
                    PartitionName(IData, TegIn);
                    break;

                case IND_POWER_KEY:
                    RunPowerKeyInd(IData, TegIn);
                    break;

                case PSW:
                    PswTeg(IData, TegIn);
                    break;
                case HARD_VERS:
                    hardVersTeg(IData, TegIn);
                    break;
                case NET_STATE_BTM:
                    netStateTeg(IData, TegIn);
                    break;
                case PSW_FLAG:
                    // Reached only when the tag has at least one data byte, since empty tags are
                    // skipped above; the byte itself is not read.
                    IData.BLE_STATE = FulShIndData.BLE_PSW_ERROR;
                    Log.d("RESIV", "PSW_FLAG=0");
                    break;
                default:
                    Result = (TegIn.TegType << 8) + NoTeg;
                    Log.d("NOTEG","NoTeg="+TegIn.TegType);
                    break;
            }
        }
    }

    private void PartitionState(FulShIndData IData, TegFrame TegIn) {
        // Bytes 0 and 1 form a 16-bit little-endian mask: 0x05, 0x01 give 0x0105 = 261, bits 0, 2
        // and 8 set; masking with 0xFF stops a high byte from sign-extending.
        IData.PartitionMask =(TegIn.TegData[0] &0xFF) +((TegIn.TegData[1]&0xFF)<<8);
    }

    private void PartitionName(FulShIndData IData, TegFrame TegIn) {
    int i = TegIn.TegData[0] &0xFF;
        // Byte 0 is the index, bytes 1 to 16 the 16-byte ShMsk and the rest the name; a payload
        // shorter than 17 or an index past the array is ignored, and Len 17 gives an empty name.
        if (i >= IData.Partition.length || TegIn.Len < 17) return;
        try {
            // The name is built before the mask is copied, so if Cp1251 is unavailable the mask
            // keeps its old contents.
            IData.Partition[i].PartitionName=new String( TegIn.TegData, 17, (TegIn.Len-1-16), "Cp1251");
            System.arraycopy(TegIn.TegData, 1,IData.Partition[i].ShMsk,0,16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        MessageHex Pat = new MessageHex(16,IData.Partition[i].ShMsk);
        LogSystem.d("PARTITION","Partition "+i+"  PartitionName="+IData.Partition[i].PartitionName+"  ShMsk= "+Pat.string);
    }

    private synchronized void IndGroup(FulShIndData IData, TegFrame TegIn) {
        IndState ShData;
        int LogicState;

        ShSizeFull = 1;
        ShSizeGroup = 1;
        IData.GroupFlag = true;
        // Byte 0 is the group number; entry i uses bytes 2i+1 and 2i+2, for GroupShMax entries.
        for (byte i = 0; i < FulShIndData.GroupShMax; i++) {
            // Low nibble of the first byte: 0x0F clears the entry, 0 keeps its previous values,
            // anything else is the entry type.
            LogicState = TegIn.TegData[i * 2 + 1] & 0x0F;
            ShData = IData.GetPartitionShState(i);
            switch (LogicState) {
                case 0x0F:
                    ShData.UpdateFlag = false;
                    ShData.LogicState = 0;
                    break;
                case 0x00:
                    break;
                default:
                    ShSizeGroup = i + 1;
                    ShData.ShType = LogicState;
                    ShData.UpdateFlag = true;
                    // Bytes 0x25, 0x41 give ShType 5, Tactics 2, PhysState 1, LogicState 4; the &
                    // 0x0F after >> 4 drops sign bits from a negative byte.
                    ShData.Tactics = (TegIn.TegData[i * 2 + 1] >> 4) & 0x0F;
                    ShData.PhysState = TegIn.TegData[i * 2 + 2] & 0x0F;
                    ShData.LogicState = (TegIn.TegData[i * 2 + 2] >> 4) & 0x0F;
                    IData.SetPartitionShState(i, ShData);
                    break;
            }
            IData.SetPartitionShState(i, ShData);
        }
        // PartitionShSize only grows; a frame with fewer entries never shrinks it.
        if(ShSizeGroup > IData.PartitionShSize) {
            IData.PartitionShSize = ShSizeGroup;
        }
        // RxGroup still holds the value from before this frame, so ShSize is reset when that
        // differs from MyGroup; RxGroup is updated only afterwards.
        if (IData.MyGroup != IData.RxGroup) {
            Log.d("BTMRESIV","ShSize=1  MyGroup=" + IData.MyGroup + "RxGroup=" + IData.RxGroup);
            IData.ShSize = 0;
        }
        IData.RxGroup = TegIn.TegData[0];
        if (IData.IndFlag == false) IData.IndFlag = true;
    }

    private void RunPowerKeyInd(FulShIndData IData, TegFrame TegIn) {

        byte i;
        // Byte 0 is the key count, clamped to POWER_KEY_MAX; a count byte with the high bit set is
        // negative, so no state is copied. Bytes 1 onward hold one state per key.
        IData.PowerKeyAmount = TegIn.TegData[0];
        if(IData.PowerKeyAmount > FulShIndData.POWER_KEY_MAX) IData.PowerKeyAmount=FulShIndData.POWER_KEY_MAX;
        for(i = 0; i < IData.PowerKeyAmount; i++) {
            IData.OutKeyState[i].KeyState = TegIn.TegData[i+1];
        }
    }

    private void IndFull(FulShIndData IData,TegFrame TegIn) {
        IndState ShData;
        int i=0,LogicState;

        IData.GroupFlag = false;
        IData.RxGroup=-1;
        ShSizeGroup=1;
        ShSizeFull = 1;
        // All ShMax entries are first marked not updated and numbered by index, so entries absent
        // from this frame stay marked stale.
        for (int i2 = 0; i2 < FulShIndData.ShMax; i2++) {
            ShData = IData.GetFullShState(i2);
            ShData.UpdateFlag = false;
            ShData.FullShNumber = i2;
            IData.SetFullShState(i2, ShData);
        }

        // i is the running entry index: a byte equal to IND is a marker whose next byte sets i;
        // any other byte starts a two-byte entry, where low nibble 0x0F skips one entry and its
        // second byte and other values, including 0, fill entry i.
        for (int i2 = 0; i2 < TegIn.Len; i2++) {
            //noinspection IfCanBeSwitch
            if (TegIn.TegData[i2] != IND) {
                LogicState=TegIn.TegData[i2] & 0x0F;
                if (LogicState != 0x0F) {
                    // The jump byte is signed, so values 0x80 and up give a negative index and end
                    // the scan here, as does an index of ShMax or more.
                    if (i < 0 || i >= FulShIndData.ShMax) break;
                    ShData = IData.GetFullShState(i);
                    ShData.ShType = LogicState;
                    ShData.UpdateFlag = true;
                    ShData.Tactics = (TegIn.TegData[i2] >> 4) & 0x0F;
                    i2++;
                    ShData.PhysState = TegIn.TegData[i2] & 0x0F;
                    ShData.LogicState = (TegIn.TegData[i2] >> 4) & 0x0F;
                    IData.SetFullShState(i, ShData);
                    i++;
                    // Data 0x80 0x05 0x13 0x21 jumps to entry 5, fills it with ShType 3, Tactics
                    // 1, PhysState 1, LogicState 2, and leaves ShSizeFull at 6.
                    ShSizeFull = i;
                } else {
                    i++;
                    i2++;
                }
            } else {
                i2++;
                i = TegIn.TegData[i2];
            }
        }
        // ShSize only grows here; UpDateData then runs on the refreshed entries.
        if(ShSizeFull > IData.ShSize) {
            IData.ShSize = ShSizeFull;
        }
        IData.UpDateData();
        if (IData.IndFlag == false) IData.IndFlag = true;
    }

    private void PswTeg(FulShIndData IData,TegFrame TegIn) {

        // The whole payload becomes the password in the platform default charset, and it is stored
        // only when DeviceBLE is false.
        byte[] p = new byte[TegIn.Len];
        System.arraycopy(TegIn.TegData, 0, p, 0, TegIn.Len);
        String NewDevicePSW=new String(p);
        if (!IData.DeviceBLE) IData.DevicePSW=NewDevicePSW;
    }

    private void netStateTeg(FulShIndData IData,TegFrame TegIn) {

        // Byte 1 equal to 0 means ArmConnect; byte 2 is compared as a signed byte, so 51 to 127
        // stop polling while 0x80 to 0xFF read negative and keep it on.
        if(TegIn.TegData[1]==0) IData.ArmConnect=true;
        else IData.ArmConnect=false;

        if(TegIn.TegData[2] > 50) IData.BtmPolling=false;
        else IData.BtmPolling=true;

        // Payloads shorter than 5 bytes use the older layout: the kop_ values become -1 and byte 0
        // is a status code mapped to two power flags; codes outside 0 to 8 leave both flags as
        // they were.
        if(TegIn.Len < 5) {     //  старый код
            IData.kop_pwr=-1;
            IData.kop_bat=-1;
            IData.kop_rip=-1;

            switch(TegIn.TegData[0]) {
                case 0:
                case 1:      //  OK
                    IData.ArmPower=true;
                    IData.ArmPowerBat=true;
                    break;
                case 2:
                    IData.ArmPower=false;
                    IData.ArmPowerBat=true;
                    break;
                case 3:
                case 5:
                    IData.ArmPower=false;
                    IData.ArmPowerBat=true;
                    break;
                case 4:
                    IData.ArmPower=true;
                    IData.ArmPowerBat=true;
                    break;
                case 6:
                    IData.ArmPower=true;
                    IData.ArmPowerBat=true;
                    break;
                case 7:
                    IData.ArmPower=true;
                    IData.ArmPowerBat=false;
                    break;
                case 8:
                    IData.ArmPower=false;
                    IData.ArmPowerBat=false;
                    break;
                default:
            }
        }
        else {      //  новый код
           // Newer layout: bytes 3 to 5 are copied directly, and bytes 6 to 10 are read only when
           // the payload is longer than 6.
           IData.kop_pwr=TegIn.TegData[3];
           IData.kop_bat=TegIn.TegData[4];
           IData.kop_rip=TegIn.TegData[5];
            if(TegIn.Len > 6) {
                IData.kop_ethernet=TegIn.TegData[6];
                IData.kop_gprs_sim1=TegIn.TegData[7];
                IData.kop_gprs_sim2=TegIn.TegData[8];
                // Byte 9 tells which SIM byte 10 belongs to: 0 is SIM 1, any other value but
                // SIM_NO_CONFIG is SIM 2, and the other SIM's value is set to -1.
                if(TegIn.TegData[9] == FulShIndData.SIM_NO_CONFIG) {       //  sim не установлена
                    IData.kop_sim1_csq=-1;
                    IData.kop_sim2_csq = -1;
                }
                else    {
                    if(TegIn.TegData[9] == 0) {
                        IData.kop_sim1_csq=TegIn.TegData[10];
                        IData.kop_sim2_csq=-1;
                    }
                    else {
                        IData.kop_sim2_csq=TegIn.TegData[10];
                        IData.kop_sim1_csq=-1;
                    }
                }
            }
        }
    }

    private void hardVersTeg(FulShIndData IData,TegFrame TegIn) {
        IData.Vers=TegIn.TegData[0];
    }
}
