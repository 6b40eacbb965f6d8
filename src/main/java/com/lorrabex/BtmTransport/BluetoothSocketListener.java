package com.lorrabex.BtmTransport;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.lorrabex.transport.DataFromSmartParser;
import com.lorrabex.transport.FulShIndData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the connected socket, hands the bytes to one DataFromSmartParser and writes every reply
 * that the parser leaves in FullIndData.SendBuffer back to the socket. A read that fails or ends
 * while Break() was not called marks the link as lost, so that MainActivity reconnects.
 */
public class BluetoothSocketListener implements Runnable {

    private final BluetoothSocket socket;
    private final FulShIndData FullIndData;
    private final DataFromSmartParser parser;
    private volatile boolean breakFlag = false;

    public BluetoothSocketListener(BluetoothSocket socket, FulShIndData FullIndData) {
        this.socket = socket;
        this.FullIndData = FullIndData;
        this.parser = new DataFromSmartParser(FullIndData);
    }

    /**
     * Ends the read loop; the link is not reported as lost.
     */
    public void Break() {
        breakFlag = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (!breakFlag) {
                int len = in.read(buffer);
                if (len < 0)
                    break;
                // SendBufferLen is cleared first, so only a reply made from these bytes is sent.
                FullIndData.SendBufferLen = 0;
                parser.BtParser(buffer, len);
                if (FullIndData.SendBufferLen > 0 && !breakFlag) {
                    out.write(FullIndData.SendBuffer, 0, FullIndData.SendBufferLen);
                    out.flush();
                    FullIndData.SendBufferLen = 0;
                }
            }
        } catch (IOException e) {
            Log.d("BLUETOOTH", "BluetoothSocketListener " + e.getMessage());
        }
        if (!breakFlag) {
            Log.e("RESIV", "BluetoothSocketListener: link lost, ReConnectFlag = true");
            FullIndData.ConnectFlag = false;
            FullIndData.ReConnectFlag = true;
        }
    }
}
