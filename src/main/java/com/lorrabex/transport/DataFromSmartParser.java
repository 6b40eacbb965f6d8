/*
 * Splits the incoming Bluetooth byte stream into frames and answers them. BtParser feeds each byte
 * to RetrievePack, a small state machine in which 0xE1 opens a frame, 0x1E closes it, and 0x7D
 * escapes the next byte. Each finished frame is wrapped in a Transport and dispatched by type. A
 * UA frame completes the pending operation and clears its state. A UI frame goes to
 * ParserIDataBtm, and ReadIDataBtm builds the reply in the same Transport. That reply may carry an
 * arm, disarm, password or key command, depending on MakeFlag and AckWaitCount. SendBtMsg leaves
 * the packed reply in FullIndData.SendBuffer.
 */
package com.lorrabex.transport;

import android.util.Log;

/**
 *
 * Парсер кадров входящих и исходящих с устройства обмена, под обработчиком
 * понимается ParserIDataBtm.java - парсер интерфейсных данных от
 * ADM приложения TimerG шлюз Блютуз
 *
 */
// --------------------------------------------------------------------------------
public class DataFromSmartParser {

    private static final int BuffMaxSize = 1024;
    private static final byte BeginSymbol = (byte) 0xE1;
    private static final byte EndSymbol = (byte) 0x1E;
    private static final byte ExchangeSymbol = 0x7D;
    /**
     * Bytes are stored only while BtmPoint < BuffMaxSize, so a frame longer than 1024 bytes is
     * silently cut to its first 1024.
     */
    private byte[] BtmBuf = new byte[BuffMaxSize + 4]; // буффер для кадра
    private int BtmPoint;
    /**
     * 0 means idle, 1 means collecting a frame, and 2 means a frame is complete; BtParser resets 2
     * back to 0 after handling the frame.
     */
    private byte BtmResivPacketFlag;
    /**
     * The count of entries written by the last list builder; ReadIDataBtm reads it right after
     * calling one, so no other builder may run in between.
     */
    private int ShLen = 0;
    /**
     * Set by an escape byte; the next byte is then stored decremented by one.
     */
    private byte BtmExchangeFlag = 0;
    private FulShIndData FullIndData;

    /**
     * BtParser dispatches on UI and UA, and every reply built here is sent as UI.
     */
    private static final byte UI = 0x3f;

    private static final byte KeyTeg = 0x7d;
    private static final byte VzTeg = 0x73;
    private static final byte SnTeg = 0x74;
    private static final byte PswTeg = 0x75;
    private static final byte GroupTeg = 0x6f;

    private static final byte UA = 0x1f;


    public DataFromSmartParser(FulShIndData FullIndData) {
        this.FullIndData = FullIndData;
    }

    // --------------------------------------------------------------------------------
    /**
     * Подготовка PIN-кода к обработке
     */
    // --------------------------------------------------------------------------------
    private byte[] LoadPinKod() {
        // Packs the PIN into six bytes of BCD, two digits per byte, starting from the last
        // character. For example, "1234" gives {0x34,0x12,0,0,0,0}. Non-digit characters become 0.
        // Only the first 12 characters are used.
        String PIN = FullIndData.Pin;
        byte[] BuffPin = new byte[6];
        int len = PIN.length();
        byte[] dt = PIN.getBytes();
        // цифр в PIN-е не больше 12
        if (len > 12)
            len = 12;

        for (int i = 0; i < 6; i++)
            BuffPin[i] = 0;
        for (int i = 0; i < len; i++) {
            int d = dt[len - i - 1];
            if (d > 0x2F && d < 0x3A) {
                // цифра 0..9
                d -= 0x30;
            } else {
                d = 0;
            }

            // Even steps set the low nibble and odd steps add the high nibble, so each byte ends
            // up holding a digit pair.
            if ((i & 1) == 0) {
                BuffPin[i / 2] = (byte) (d & 0xF);
            } else {
                BuffPin[i / 2] += (d << 4) & 0xF0;
            }
        }
        return BuffPin;
    }

    // --------------------------------------------------------------------------------
    /**
     * Подготовка списка снимаемых шлейфов
     */
    // --------------------------------------------------------------------------------
    private byte[] SnLoadSHPartition() {
        int i, j;
        ShLen = 0;
        j = FullIndData.PartitionShSize;
        byte[] BuffSH = new byte[j];
        for (i = 0; i < j; i++) {
            IndState IndState = FullIndData.GetPartitionShState(i);
            // A selected loop that is in state Sn, or has SnTactics, is listed only if its tactics
            // is VzTactics or VzAndGoTactics; every other selected loop is listed.
            if (IndState.Select) {
                if (IndState.LogicState == FulShIndData.Sn
                        || IndState.Tactics == FulShIndData.SnTactics) {
                    if (IndState.Tactics == FulShIndData.VzTactics
                            || IndState.Tactics == FulShIndData.VzAndGoTactics)
                        BuffSH[ShLen++] = (byte) (IndState.FullShNumber & 0xFF);
                } else {
                    BuffSH[ShLen++] = (byte) (IndState.FullShNumber & 0xFF);
                }
            }
        }

        return BuffSH;
    }


    // --------------------------------------------------------------------------------
    /**
     * Подготовка списка постановляемых шлейфов
     */
    // --------------------------------------------------------------------------------
    private byte[] VzLoadSHPartition() {
        int i, j;
        ShLen = 0;
        j = FullIndData.PartitionShSize;
        byte[] BuffSH = new byte[j];
        for (i = 0; i < j; i++) {
            IndState IndState = FullIndData.GetPartitionShState(i);
            if (IndState.Select) {
                // Mirror of the disarm list: a selected loop that is in state Vz, or has an arming
                // tactic, is listed only if its tactics is SnTactics; every other selected loop is
                // listed.
                if (IndState.LogicState == FulShIndData.Vz
                        || IndState.Tactics == FulShIndData.VzAndGoTactics
                        || IndState.Tactics == FulShIndData.VzTactics) {
                    if (IndState.Tactics == FulShIndData.SnTactics) {
                        BuffSH[ShLen++] = (byte) (IndState.FullShNumber & 0xFF);
                    }
                } else {
                    BuffSH[ShLen++] = (byte) (IndState.FullShNumber & 0xFF);
                }
            }
        }
        return BuffSH;
    }
    // --------------------------------------------------------------------------------
    /**
     * Подготовка списка шлейфов и групп
     */
    // --------------------------------------------------------------------------------

    private byte[] LoadSHPartitionAndGroup() {
        int i;
        ShLen = 0;

        byte[] BuffSHG = new byte[FullIndData.PartitionShSize];

        for (i = 0; i < FullIndData.PartitionShSize; i++) {
            // Lists indexes rather than loop numbers, cast to a byte, so index 300 goes out as 44.
            if (FullIndData.GetPartitionShState(i).Select)
                BuffSHG[ShLen++] = (byte) i;
        }
        return BuffSHG;
    }

    // --------------------------------------------------------------------------------
    /**
     * Захват данных протокола по одному байту
     *
     */
    // --------------------------------------------------------------------------------
    private void RetrievePack(byte Dt) {
        // если был Escape-символ - снимаем признак
        // и добавляем следующий
        if (BtmExchangeFlag == 1) {

            // An escaped byte is stored minus one, so 0x7D followed by 0xE2 yields 0xE1 as data.
            // Outside a frame the escaped byte is dropped, even if it is a begin symbol.
            BtmExchangeFlag = 0;
            Dt--;
            if (BtmResivPacketFlag == 1) {
                if (BtmPoint < BuffMaxSize)
                    BtmBuf[BtmPoint++] = Dt;
            }
        } else {
            switch (Dt) {
                case BeginSymbol:
                    // A begin symbol in the middle of a frame discards what was collected so far
                    // and starts over.
                    BtmPoint = 0;
                    BtmResivPacketFlag = 1;
                    break;
                case EndSymbol:
                    if (BtmResivPacketFlag == 1) {
                        BtmResivPacketFlag = 2;
                    } else {
                        // An end symbol with no open frame just leaves the parser idle.
                        BtmResivPacketFlag = 0;
                    }
                    break;
                case ExchangeSymbol:
                    BtmExchangeFlag = 1;
                    break;

                default:
                    if (BtmResivPacketFlag == 1) {
                        if (BtmPoint < BuffMaxSize)
                            BtmBuf[BtmPoint++] = Dt;
                    }
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------
    /**
     * Обработчик данных в собранном кадре
     *
     */
    // --------------------------------------------------------------------------------

    private void ReadIDataBtm(Transport TrFrame) {


        // The incoming Transport is reused as the reply: its address, type and data are
        // overwritten below.
        UIFrame uiFrame = new UIFrame(TrFrame);

        // The reply is built whatever the parser's Result is.
        new ParserIDataBtm(uiFrame, FullIndData);// разбираем
        // интерфейсный
        // кадр

        TrFrame.DeviceType = 12;
        TrFrame.Adress[0] = 0; // ПЦН
        TrFrame.Adress[1] = 0;
        TrFrame.Adress[2] = 0;
        TrFrame.Frame = UI;
        TrFrame.FrameData[0] = 0; // ПЦН
        TrFrame.FrameData[1] = 0;

        TrFrame.FrameData[2] = 2; // Bt

        TrFrame.FrameData[3] = GroupTeg;

        Log.d("SEND", "VERS" + FullIndData.Vers);
        // The group byte is 0xFF when CheckCurrentStatePartition is true or MyGroup is -1, and 0
        // otherwise.
        if (!FullIndData.CheckCurrentStatePartition()) {
            if (FullIndData.MyGroup == -1)
                TrFrame.FrameData[4] = (byte) 0xFF;
            else
                TrFrame.FrameData[4] = 0;
            Log.d("SEND", "Группа=0");
        } else
            TrFrame.FrameData[4] = (byte) 0xFF;
        int TegCount = 5;
        int i, j;
        byte[] Buff;

        {
            // A command is added only when no acknowledgement is pending. Each UI frame received
            // while one is pending decrements AckWaitCount instead. MakeFlag is cleared only by
            // UA, so after ACK_TIME_OUT frames with no UA, the same command is sent again.
            if (FullIndData.AckWaitCount == 0) {

                if (FullIndData.MakeFlag == FulShIndData.fVZ) {
                    // если постановка
                    FullIndData.AckWaitCount = FulShIndData.ACK_TIME_OUT;

                    Buff = LoadPinKod(); // подготовим PIN-код
                    // TODO возможно здесь дополнительные teg
                    TrFrame.FrameData[TegCount++] = 2; // длина буфера
                    TrFrame.FrameData[TegCount++] = VzTeg;
                    // Copies the PIN bytes in reverse order, so "1234" is sent as
                    // 0,0,0,0,0x12,0x34.
                    for (i = 0, j = 5; i < 6; i++, j--)
                        TrFrame.FrameData[TegCount++] = Buff[j];

                    Buff = FullIndData.CheckCurrentStatePartition() ? VzLoadSHPartition() : LoadSHPartitionAndGroup();
                    for (i = 0; i < ShLen; i++)
                        TrFrame.FrameData[TegCount++] = Buff[i];

                    // TODO возможно здесь дополнительные teg
                    TrFrame.FrameData[5] = (byte) (TegCount - 5 - 1);

                    // FrameData[0] becomes 0x10 only when a command tag was added; otherwise it
                    // stays 0.
                    TrFrame.FrameData[0] = 0x10;
                } else if (FullIndData.MakeFlag == FulShIndData.fSN) {
                    // если снятие
                    FullIndData.AckWaitCount = FulShIndData.ACK_TIME_OUT;

                    Buff = LoadPinKod(); // подготовим PIN-код

                    TrFrame.FrameData[TegCount++] = 2; // длина буфера
                    TrFrame.FrameData[TegCount++] = SnTeg;
                    for (i = 0, j = 5; i < 6; i++, j--)
                        TrFrame.FrameData[TegCount++] = Buff[j];
                    Buff = FullIndData.CheckCurrentStatePartition() ? SnLoadSHPartition() : LoadSHPartitionAndGroup();
                    for (i = 0; i < ShLen; i++)
                        TrFrame.FrameData[TegCount++] = Buff[i];
                    // TODO возможно здесь дополнительные teg
                    TrFrame.FrameData[5] = (byte) (TegCount - 5 - 1);

                    TrFrame.FrameData[0] = 0x10;
                } else if (FullIndData.MakeFlag == FulShIndData.fPSW) {
                    // если смена пароля
                    FullIndData.AckWaitCount = FulShIndData.ACK_TIME_OUT;

                    TegFrame teg = new TegFrame();
                    // The tag length is the character count of NewPSW, cast to a byte; its data is
                    // the default-charset bytes of NewPSW.
                    teg.MakeTeg(PswTeg,
                            (byte) (FullIndData.NewPSW.length()),
                            FullIndData.NewPSW.getBytes());
                    TegCount = TrFrame.LoadTeg(teg, TegCount);

                    TrFrame.FrameData[0] = 0x10;

                } else if (FullIndData.MakeFlag == FulShIndData.fKEY) {
                    // если управление ключами
                    Log.d("RESIV", "FulShIndData.fKEY ");
                    FullIndData.AckWaitCount = FulShIndData.ACK_TIME_OUT;

                    TegFrame teg = new TegFrame();
                    // Builds a count followed by the indexes of the selected keys. For example,
                    // with four keys and keys 1 and 3 selected, Buff is {2,1,3,0,0} and the tag
                    // length is 3.
                    Buff = new byte[FullIndData.PowerKeyAmount + 1];
                    Buff[0] = (byte) FullIndData.PowerKeyAmount;
                    for (i = 0, j = 0; i < FullIndData.PowerKeyAmount; i++) {
                        if (FullIndData.OutKeyState[i].Select)
                            Buff[++j] = (byte) i;
                    }
                    Buff[0] = (byte) j;
                    teg.MakeTeg(KeyTeg, (byte) (j + 1), Buff);
                    TegCount = TrFrame.LoadTeg(teg, TegCount);

                    TrFrame.FrameData[0] = 0x10;
                }

            } else
                FullIndData.AckWaitCount--;
        }

        // With no command added, TegCount stays 5 and Len is 6.
        TrFrame.Len = TegCount + 1;
        SendBtMsg(TrFrame);
    }

    // --------------------------------------------------------------------------------
    /**
     * Подготовка к отсылке пакета, уплотнение данных
     */
    // --------------------------------------------------------------------------------
    private void SendBtMsg(Transport transport) {
        // SendDataCompil returns the byte count of the packed frame in TransferData; exactly that
        // many bytes replace the previous contents of SendBuffer.
        int dt = transport.SendDataCompil(0);

        LogSystem.d("SEND", "send " + new MessageHex(dt, transport.TransferData).string);

        System.arraycopy(transport.TransferData, 0, FullIndData.SendBuffer, 0,
                dt); // копируем данные в буфер отправки
        FullIndData.SendBufferLen = dt;
    }

    // --------------------------------------------------------------------------------
    /**
     * Обработчик входных данных
     *
     */
    // --------------------------------------------------------------------------------
    public byte BtParser(byte[] inbufs, int len) {


        // Parser state lives in fields, so a frame split across two calls is still assembled
        // correctly.
        for (int i = 0; i < len; i++) {
            // байт
            RetrievePack(inbufs[i]);

            if (BtmResivPacketFlag == 2) {
                BtmResivPacketFlag = 0;
                LogSystem.d("RESIV", "res " +  new MessageHex(BtmPoint, BtmBuf).string);
                // Transport reads from the shared BtmBuf, which the next frame will overwrite.
                Transport TransferFrame = new Transport(BtmBuf, BtmPoint);
                if (TransferFrame.CorrectFlag) {

                    switch (TransferFrame.Frame) {
                        case UA:
                            // A UA that ends a password change makes NewPSW the current
                            // BlueToothPin. Every UA clears the pending command so the next UI
                            // frame can carry a new one.
                            if (FullIndData.MakeFlag == FulShIndData.fPSW) {
                                FullIndData.BlueToothPin = FullIndData.NewPSW;
                                FullIndData.fNewPSW = true;
                            }
                            Log.d("RESIV", "RES UI!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            FullIndData.AckWaitCount = 0;
                            FullIndData.SelectClearAll();
                            FullIndData.CurrentState = FulShIndData.OperationFinal;
                            FullIndData.MakeFlag = 0;
                            break;
                        case UI:
                            ReadIDataBtm(TransferFrame);
                            break;

                    }
                } else {
                    LogSystem.d("RESIV","PACKET ERROR");
                    // Stops at the first bad frame; the rest of inbufs in this call is not read.
                    return 1;
                }
            }
        }
        return 0;
    }
}
