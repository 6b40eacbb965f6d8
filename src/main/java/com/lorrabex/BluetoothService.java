/*
 * Bound service that owns the Bluetooth adapter, at most one BtmConnect link and the shared
 * FulShIndData state the link reports into. Clients bind, get the instance through MyBinder, and
 * call connectBC02 or disconnectBC02. onCreate starts a Timer with a repeating task, and onDestroy
 * stops it and closes the link.
 */
package com.lorrabex;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorrabex.BtmTransport.BtmConnect;
import com.lorrabex.transport.FulShIndData;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothService extends Service {

	public String LOG_TAG="BluetoothService";
	
	private BluetoothAdapter bluetooth;
	public BtmConnect Connect;
	public FulShIndData FullIndData=new FulShIndData();
	private MediaPlayer OnLine;
	private MediaPlayer OffLine;
	private MediaPlayer beepPlayer;
	
	//================================================================================
	// Timers
	//================================================================================
	private final static int ConnectTime  =  1000; //Интервал таймера(время не реагирования связи)

	Timer timer;
	TimerTask UpdateTask;
	long interval = 5000; //milliseconds
	
	//================================================================================
	// MyBinder
	//================================================================================
	MyBinder binder = new MyBinder();
	
	class MyBinder extends Binder 
	{
		/**
		 * Gives a bound client direct access to the running service instance.
		 */
		BluetoothService getService() 
		{
			return BluetoothService.this;
		}
		
	}

	@Override
    public void onCreate() 
	{
        super.onCreate();
        Log.d(LOG_TAG, "MyService onCreate");
        bluetooth=BluetoothAdapter .getDefaultAdapter();
     
        timer=new Timer();
        schedule();
    }

    @Override
    public void onDestroy() {
        // The Timer thread and the link end with the service; onCreate makes new ones.
        timer.cancel();
        disconnectBC02();
        super.onDestroy();
    }

    void schedule() {
    	
    	// Any earlier task is cancelled so only one runs; an interval of zero or less schedules
    	// none.
    	if (UpdateTask!=null) UpdateTask.cancel();
    	if (interval>0){
    	UpdateTask = new TimerTask() {
    		public void run() 
    		{
    			// periodic task currently does nothing
    		}
    	};
    	// First run after 1000 ms, then every 5000 ms.
    	timer.schedule(UpdateTask, ConnectTime,interval);
    	}
    }
    
	//================================================================================
	// onBind()
	// This function is called when the application is bound to the service
	//================================================================================
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(LOG_TAG, "MyService onBind");
		return binder;
	}
    public void disconnectBC02(){
    	if (Connect!=null){
   		 // The reference is dropped so the next connectBC02 builds a new BtmConnect.
   		 Connect.ConnectClose();
   		 Connect=null;
   	}
    }
    
    public void connectBC02(){
    	// Does nothing in BLE mode or while ConnectFlag is set. Otherwise it reuses the existing
    	// link or creates one with the adapter, ConnectTime and the shared FullIndData, then
    	// starts it.
    	if (FullIndData.DeviceBLE==true)  return;
    	if (FullIndData.ConnectFlag==false){
    	
    		if (Connect==null){
    		       Connect=new BtmConnect(bluetooth,ConnectTime,FullIndData); 		
    		}
    		 Log.d(LOG_TAG, "connectBC02");
    		 Connect.ClientStart();
    		 
    	}
    }
    
    
    
   
}
