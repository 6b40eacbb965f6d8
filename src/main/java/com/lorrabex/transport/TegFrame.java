/*
 * Extracts one tag from a UI frame's data, where tags lie back to back as a length byte, a type
 * byte and data, the length counting type and data; MakeTeg fills the same fields for an outgoing
 * tag.
 */
package com.lorrabex.transport;

public class TegFrame {

    public byte []TegData;
    public byte TegType;
    public int Len;

    public int ParserTegFrame(UIFrame RawFrame, byte IndexTeg) {
        int TegPointer = 0, i;
        byte[] TmpFrameData = RawFrame.UiData.clone();
        int Size = RawFrame.Len;
        if (Size == 0) {
            Len = 0;
            return 1;
        }
        // Tag k starts after k steps of length plus 1: in 03 80 AA BB 02 76 05, tag 1 starts at
        // offset 4 with type 0x76 and Len 1.
        for (i = 0; i < IndexTeg; i++) {
            TegPointer = TegPointer + ubyte_to_int(TmpFrameData[TegPointer]) + 1;
            if (TegPointer+1 >= Size) {
                Len = 0;
                return 1;
            }
        }
        int LenData = ubyte_to_int(TmpFrameData[TegPointer]);
        if (LenData == 0 || TegPointer + 1 + LenData > TmpFrameData.length) {
            Len = 0;
            return 1;
        } else {
            // The buffer is 10 bytes longer than the length byte, so fixed-offset reads past a
            // short payload see zeros.
            TegData = new byte[LenData + 10];
            System.arraycopy(TmpFrameData, TegPointer + 2, TegData, 0,LenData-1);
            MessageHex hex=new MessageHex(TmpFrameData[TegPointer],TegData);
            TegType = TmpFrameData[TegPointer + 1];
            LogSystem.d("RESIV", "TEG="+(TegType &0xFF)+ " data "+hex.string );
            Len = ubyte_to_int(TmpFrameData[TegPointer]) - 1;
            return 0;
        }
    }

    public void MakeTeg(byte TegSelect, byte LenSelect, byte[] DataSelect) {
        TegType=TegSelect;
        Len=LenSelect;
        TegData=DataSelect;
    }

    private int ubyte_to_int(byte val) {
        return val & 0xFF;
    }
}
