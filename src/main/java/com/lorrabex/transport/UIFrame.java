/*
 * Splits a transport frame's data into Param (byte 0), a path whose first byte is its own length,
 * and the remaining UiData of Len - 2 - PathLen - 1 bytes that TegFrame reads tags from.
 */
package com.lorrabex.transport;

public class UIFrame {
    public byte []Path,UiData,LenPath;
    public byte Param;
    public int Len;
    public UIFrame(Transport IntRawData) {
        Param = IntRawData.FrameData[0];
        int LenTeg = IntRawData.Len - 2;
        int PathLen = IntRawData.FrameData[1] & 0xFF;
        Path = new byte[PathLen + 1];
        for (int i = 0; i < PathLen + 1; i++) {
            Path[i]=IntRawData.FrameData[i + 1];
        }
        Len = LenTeg - PathLen - 1;
        UiData=new byte[Len];
        for (int i = 0; i < Len; i++) {
            UiData[i] = IntRawData.FrameData[i + PathLen + 2];
        }
    }
}
