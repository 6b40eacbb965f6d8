/*
 * Opens a Bluetooth RFCOMM client link to the address held in the shared FulShIndData and hands
 * the connected socket to a BluetoothSocketListener running on its own thread. ClientStart does
 * the blocking work in an AsyncTask. Its onPostExecute then sets CurrentState to 1 on success, or
 * raises ReConnectFlag on failure. ConnectClose and finalize set finalize_flag, stop the listener
 * and close the socket. The background task checks that flag after connecting, so a close during a
 * connect attempt drops the link and asks for no reconnect.
 */
package com.lorrabex.BtmTransport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrabex.transport.FulShIndData;

import java.io.IOException;
import java.util.UUID;

public class BtmConnect {

    // Добавочный ключ
	byte[] PINCode = {'0','0','0','0','0'};

    /**
     * Resolved from the address inside doInBackground, so it is written on the worker thread.
     */
    private BluetoothDevice Device;

    private BluetoothAdapter bluetooth;

    /**
     * Created only after a successful connect, which is why ConnectClose checks it for null.
     */
    private BluetoothSocketListener bsl;

    /**
     * Assigned before the blocking connect, so ConnectClose on another thread can close it while
     * the connect is still in progress.
     */
    private BluetoothSocket socket = null;

    /**
     * Volatile because ConnectClose or finalize write it on one thread, while the AsyncTask worker
     * and onPostExecute read it on others.
     */
    private volatile boolean finalize_flag = false;

    private UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private FulShIndData FullIndData;

    /**
     * Only logged here and passed as the task parameter to execute.
     */
    private int Time = 0;

    public BtmConnect(BluetoothAdapter bluetooth, int Time,
                      FulShIndData FullIndData) {
        this.FullIndData = FullIndData;
        this.Time = Time;
        this.bluetooth = bluetooth;
        Log.d("BLUETOOTH", "BtmConnect()" + Time);

    }

    /*
     **********************************************************
     * Закрытие соединения с сервером
     **********************************************************
     */

    public void ConnectClose() {
        Log.d("BLUETOOTH", "ConnectClose()");
        // Set before anything is closed, so a connect finishing at the same moment sees it and
        // drops the link, and onPostExecute does not raise ReConnectFlag.
        finalize_flag = true;
        if (bsl != null)
            bsl.Break();

        // Если есть сокет закрываем его
        if (socket != null)
            try {
                socket.close();
                socket = null;
                Log.d("BLUETOOTH", "Сокет закрыт");
            } catch (IOException e) {
                Log.d("BLUETOOTH", e.getMessage());
            }
    }

    /**
     * Returns without starting a task when no address is set.
     */
    public void ClientStart() {
        // The address is read again inside the task; this check only avoids starting a task at
        // all.
        if (FullIndData.DeviceAddress == null)
            return;
        Log.d("BLUETOOTH", "ClientStart()");
        new AsyncTask<Integer, Void, BluetoothSocket>() {

            @Override
            protected BluetoothSocket doInBackground(Integer... params) {


                String deviceAdress = FullIndData.DeviceAddress;
                String BlueToothPin = FullIndData.BlueToothPin;

                // Проверяем коректность адреса
                if (!BluetoothAdapter.checkBluetoothAddress(deviceAdress))
                    return null;

                // A malformed address has already returned null above, which onPostExecute treats
                // as a failed attempt and answers with ReConnectFlag unless closing.
                Log.d("BLUETOOTH", "getRemoteDevice=" + deviceAdress);
                Device = bluetooth.getRemoteDevice(deviceAdress);

                Log.d("BLUETOOTH", "End getRemoteDevice=" + deviceAdress);
                // Защищенное соединение
                try {
                    // Closing this socket from another thread is the Android way to abort the
                    // blocking connect below.
                    socket = Device.createRfcommSocketToServiceRecord(uuid);
                    Log.d("BLUETOOTH", "CreateSocket" + deviceAdress);
                    // Функция осуществляет блокировку выполнения задачи вплоть
                    // до
                    // момента соединения с сервером
                    socket.connect();
                    Log.d("BLUETOOTH", "Connect" + deviceAdress);
                    // Closed while connecting: the link is dropped here, as the catch below does.
                    if (finalize_flag)
                        throw new IOException("closed while connecting");
                    // Reached only when the connect succeeded and no close was requested; the
                    // listener then shares the same socket and data object.
                    FullIndData.ConnectFlag=true;
                    bsl = new BluetoothSocketListener(socket, FullIndData);
                    new Thread(bsl).start();
                    return socket;
                } catch (IOException e) {
                    Log.d("BLUETOOTH", "Exeption ClientStart() " + e.getMessage());
                    try {
                        // The failed socket is closed, so that a reconnect does not leave it open.
                        if (socket != null)
                            socket.close();
                        // The one-second pause delays onPostExecute, so ReConnectFlag is raised no
                        // sooner than about a second after a failure.
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException | IOException e1) {
                        Log.d("BLUETOOTH", "Exeption ClientStart() " + e1.getMessage());
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BluetoothSocket result) {
                // Runs on the main thread after doInBackground; a null result means either failure
                // or a close, and the flag tells the two apart.
                if (result != null)
                    FullIndData.CurrentState=1;// соединение
                    // успешно
                    // установлено
                else if (finalize_flag != true){
                    FullIndData.ReConnectFlag=true;
                    Log.e("RESIV","onPostExecute::  ReConnectFlag = true ");
                }
            }

        }.execute(Time);
    }

    @Override
    protected void finalize() throws Throwable {
        // Setting the flag here as well keeps any still-running task from raising ReConnectFlag.
        finalize_flag = true;
        this.ConnectClose();
        Thread.sleep(50);
    }

}
