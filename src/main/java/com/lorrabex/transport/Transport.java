/*
 * Handles the link-level frame: the constructor checks the trailing CRC of a received buffer and
 * splits it into device type, three address bytes, length, frame byte and data, setting
 * CorrectFlag to match. To send, a caller fills the same fields, can add tags with LoadTeg, then
 * calls SendDataCompil, which lays out the header, appends the CRC and byte-stuffs the result into
 * TransferData.
 */
package com.lorrabex.transport;

public class Transport {
    private final static byte BeginSymbol = (byte) 0xE1;
    private final static byte EndSymbol = (byte) 0x1E;
    private final static byte ExchangeSymbol = (byte) 0x7D;
    public byte[] SendData, TransferData;
    public byte DeviceType;
    public byte[] Adress = {0, 0, 0};
    public byte Frame;
    public byte[] FrameData;
    public boolean CorrectFlag;
    /**
     * Len counts the frame byte plus the FrameData bytes sent.
     */
    public int Len;
    private byte CalcCrcResult = 0x0;

    public Transport(byte[] RawData, int MaxSize) {
        int i;

        if (CrcCheck(RawData, MaxSize) == 0) {
            if (LenCheck(RawData) == 0) {
                CorrectFlag = true;
                DeviceType = RawData[0];
                Adress[0] = RawData[1];
                Adress[1] = RawData[2];
                Adress[2] = RawData[3];
                Len = ubyte_to_int(RawData[4]);
                Frame = RawData[5];
                FrameData = new byte[256];
                // Copies everything after the 6 header bytes, the trailing CRC byte included.
                for (i = 0; i < MaxSize - 6; i++) {
                    FrameData[i] = RawData[i + 6];
                }
            } else {
                LogSystem.d("RESIV", "LEN ERROR");
                CorrectFlag = false;
            }
        } else {
            LogSystem.d("RESIV", "CRC ERROR CRC=" + CalcCrcResult);
            CorrectFlag = false;
        }
    }

    private byte LenCheck(byte[] RawData) {
        // TODO Сделать проверку длины буфера приема
        return 0x0;
    }

    private byte CalcCrc(byte[] data, int len) {
        byte crc, temp, temp_data;

        // An 8-bit CRC started at 0xFF that takes each byte least significant bit first; the &
        // 0x7F after each >> 1 removes the sign bit a Java byte shift brings in.
        crc = (byte) 0xFF;
        for (int i = 0; i < len; i++) {
            temp_data = data[i];
            for (byte j = 0; j < 8; j++) {
                temp = (byte) (crc ^ temp_data);
                temp = (byte) (temp & 0x01);
                if (temp == 1) {
                    crc = (byte) (crc ^ 0x18);
                    crc = (byte) (((crc >> 1) & 0x7F) | 0x80);
                } else crc = (byte) ((crc >> 1) & 0x7F);
                temp_data = (byte) ((temp_data >> 1) & 0x7F);
            }
        }
        return crc;
    }

    private byte CrcCheck(byte[] data, int len) {
        // The last of len bytes holds the CRC of the bytes before it; CalcCrcResult keeps the
        // computed value for the error log.
        byte crc = CalcCrc(data, len - 1);
        CalcCrcResult = crc;
        if (data[len - 1] == crc) {
            return 0;
        } else
            return 1;
    }

    private int MessageCompil() {
        byte TxTmp[] = new byte[256];
        int i, j, len;
        len = Len;
        TxTmp[0] = (byte) 0xFF;
        TxTmp[1] = BeginSymbol;
        j = 2;
        for (i = 0; i < len + 6; i++) {
            // Any begin, end or escape byte in the body is sent as 0x7D then the byte plus 1, so
            // 0xE1 becomes 7D E2; the body is 6 header bytes, Len-1 data bytes and the CRC,
            // wrapped in 0xFF and the begin and end symbols.
            if ((SendData[i] == BeginSymbol) || (SendData[i] == EndSymbol) || (SendData[i] == ExchangeSymbol)) {
                TxTmp[j] = ExchangeSymbol;
                j++;
                TxTmp[j] = (byte) (SendData[i] + 1);
                j++;
            } else {
                TxTmp[j] = SendData[i];
                j++;
            }
        }
        TxTmp[j] = EndSymbol;
        j++;
        TxTmp[j] = (byte) 0xFF;
        j++;
        TransferData = new byte[j];
        System.arraycopy(TxTmp, 0, TransferData, 0, j);
        return j;
    }

    public int SendDataCompil(int Command) {
        int i;
        SendData = new byte[Len + 5 + 2];
        SendData[0] = DeviceType;
        SendData[1] = Adress[0];
        SendData[2] = Adress[1];
        SendData[3] = Adress[2];
        SendData[4] = (byte) Len;
        SendData[5] = Frame;
        for (i = 0; i < Len - 1; i++) {
            SendData[i + 6] = FrameData[i];
        }
        // For Len of 1 or more, i equals Len-1 here, so the CRC covers header and data and lands
        // right after them.
        SendData[i + 6] = CalcCrc(SendData, i + 6);

        return MessageCompil();
    }

    public byte LoadTeg(TegFrame Data, int index) {
        FrameData[index++] = 0x2;
        FrameData[index++] = Data.TegType;
        for (int i = 0; i < Data.Len; i++) {
            FrameData[index++] = Data.TegData[i];
        }
        // The 0x2 written first is overwritten with Len + 1, the count of type and data bytes; a
        // 3-byte tag at index 0 fills bytes 0 to 4 and returns 5.
        FrameData[index - Data.Len - 2] = (byte) (Data.Len + 1);
        return (byte) index;
    }

    private int ubyte_to_int(byte val) {
        return val & 0xFF;
    }
}
