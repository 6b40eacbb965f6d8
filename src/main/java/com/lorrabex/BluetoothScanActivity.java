/*
 * Shows a list of nearby Bluetooth devices and returns the one the user picks to the calling
 * activity through setResult. Custom display names are stored in a SQLite table keyed by device
 * address. onCreate opens the adapter and database and fills the NameList cache, then builds the
 * list over foundDevices, then registers discoveryResult and starts a scan. The receiver adds each
 * new device with any saved name. A long press records the entry, its index and its device in
 * fields and opens the name dialog, whose buttons read those fields to save or delete the name.
 * onStop closes the database and onRestart reopens it.
 */
package com.lorrabex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class BluetoothScanActivity extends ActionBarActivity {
private ListView list;

private BluetoothAdapter bluetooth;
/**
 * Backing list for the adapter, with one entry per address (see CheckDevice); list positions index
 * straight into it, and it is cleared before each scan starts.
 */
private ArrayList<DeviceName> foundDevices;
private MyAdapter adapter;

/**
 * The long-pressed entry and its index, set just before showDialog(IDD_NAME) and read by that
 * dialog's button handlers.
 */
private DeviceName device_name;
private int position_index;

//NAME CONFIG
private ConfigDataBase configHelper;
private EditText DialogText;
private EditText DialogTextName;
private SQLiteDatabase database;
/**
 * Last typed PIN and name, and the device chosen by the last click or long click; the dialog
 * handlers call device.getAddress(), so a row must be clicked or long-pressed before a dialog
 * opens.
 */
private String PinCod=null;
private String DeviceName=null;
private BluetoothDevice device = null;

/**
 * In-memory copy of one table row: row id, saved name and address.
 */
private class	NameConfig{
	public int id;
	public String DeviceName = null;
	public String DeviceAddress = null;
}	

/**
 * Cache of the table rows loaded in configureBluetooth; GetIdBase finds row ids here, saves add
 * records and deletes remove them by address.
 */
private ArrayList<NameConfig> NameList=new ArrayList<NameConfig>();

private static final int IDD_PIN  = 1; //Dialog PIN CODE
private static final int IDD_NAME  = 2; //Dialog name

/**
 * Result of the last startDiscovery call; the receiver retries on STATE_ON only while this is
 * false.
 */
public boolean StartResult=false;
//============================================================================

@Override
public Dialog onCreateDialog(int id) {

    // The legacy showDialog API calls this once per id and then reuses the dialog, so DialogText
    // and DialogTextName keep pointing at the fields of the first inflated layout.
    switch (id)
    {
    case IDD_PIN:
    	//PIN CODE
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_vz_box,(ViewGroup)findViewById(R.id.dialog_vz_box));
    	DialogText = (EditText)layout.findViewById(R.id.editText1);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(layout);
    	builder.setMessage("Введите пин подключения к устройству");
    	builder.setPositiveButton("Ввод", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// Returns the selected device's address and the typed PIN as RESULT_OK and closes
    	    	// the screen.
    	    	PinCod=DialogText.getText().toString();
    	    	Intent intent = new Intent();
    			intent.putExtra("BtmDevice", device.getAddress());
    			intent.putExtra("Pin",PinCod);
    			setResult(RESULT_OK, intent);
    			dialog.cancel();
    	    	finish();
    	    }
    	  });
    	
    	builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    dialog.cancel();
    	    }
    	  });
        // Create the AlertDialog object and return it
    	builder.setCancelable(false);
    	return builder.create();
    case (IDD_NAME):
    	 LayoutInflater inflater1 = getLayoutInflater();
		 final View layout1 = inflater1.inflate(R.layout.dialog_name_box,(ViewGroup)findViewById(R.id.dialog_name_box));
		 DialogTextName = (EditText)layout1.findViewById(R.id.editText1);
	    	
	     AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	     builder1.setView(layout1);
	     builder1.setMessage("Введите имя устройства");
	     builder1.setPositiveButton("Ввод", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	// Обработка нажатия кнопки "Ввод"
	    	    	DeviceName=DialogTextName.getText().toString();
	    	    	// device_name was taken from foundDevices at position_index by the long click,
	    	    	// so both writes set the name shown for the pressed row.
	    	    	device_name.visible_name=DeviceName;
	    	    	foundDevices.get(position_index).visible_name=DeviceName;
	   

	    	    	NameConfig name=new NameConfig();
	    	    	name.DeviceAddress=device.getAddress();
	    	    	// The record carries the typed name into saveDataToBase.
	    	    	name.DeviceName=DeviceName;
	    	    	// Saving runs before the add so GetIdBase sees only earlier records; for a new
	    	    	// address the insert fills name.id before the record joins the cache.
	    	    	saveDataToBase(name);
	    	    	NameList.add(name);
	    	    	// The result is set but the screen stays open; a later item click or Back
	    	    	// replaces it with its own result.
	    	    	Intent intent = new Intent();
	    			intent.putExtra("BtmDevice", device.getAddress());
	    			intent.putExtra("DeviceName", DeviceName);
	    			setResult(RESULT_OK, intent);
	    	    	adapter.notifyDataSetChanged();
	    	    	dialog.cancel();
	    
	    	    }
	    	  });
	     // Cancel is the neutral button so the negative slot can hold Delete.
	     builder1.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    dialog.cancel();
	    	    }
	    	  });
	     builder1.setNegativeButton("Удалить", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	     
	    	    	//Удаляем
	    	    	NameConfig name=new NameConfig();
			    	name.DeviceAddress=device.getAddress();
			    	name.DeviceName=DeviceName;
			    	deleteDataFromBase(name);
			    	dialog.cancel();
	    	    }
	    	   });
	     
	     builder1.setCancelable(false);
         // Create the AlertDialog object and return it
    	return builder1.create();
    }
    // Any id other than the two dialog ids gets no dialog.
    return null;
}
    //================================================================

	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED with an empty intent instead of the default finish.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}




	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Order matters: configureBluetooth creates the adapter and database, and setupListView
		// creates foundDevices and the adapter, all of which setupSearch and the receiver use.
		setContentView(R.layout.dialog_scan_box);
		//config bluetooth
		configureBluetooth();
		//config list
		setupListView();
		//Set up bluetooth listener
		setupSearch();
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in setupSearch, which runs once per onCreate.
		unregisterReceiver(discoveryResult);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		//deinitialize bluetooth
		if (bluetooth.isDiscovering())
		{	
			bluetooth.cancelDiscovery();

		}
		
		//закрываем базу
		database.close();
		configHelper.close();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The database closed in onStop opens again when the screen comes back.
		database=configHelper.getWritableDatabase();
	}

	
	
	
	//====================================================================
	
	//======================================================================
	// Set up a listener to receive the result of search
	//======================================================================
	private void setupSearch()
	{
		// enable() is asynchronous, so startDiscovery below may return false while the radio is
		// still turning on; StartResult records that outcome, and the receiver tries again on
		// STATE_ON.
		bluetooth.enable();
		// Cancelling any running scan makes isDiscovering below false, so a fresh scan starts with
		// an empty list.
		bluetooth.cancelDiscovery();
		// ACTION_FOUND delivers one broadcast per discovered device, possibly repeating an
		// address.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The scan that failed while the radio was turning on starts once it is on.
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(discoveryResult, filter);
		if (!bluetooth.isDiscovering())
		{
			foundDevices.clear(); 			// Clear adapter of data	
			StartResult=bluetooth.startDiscovery(); 	// Start a scan
		}

	}
	
	  /**
	   * Linear search of NameList by address that returns the first match's row id, or -1.
	   * Example: with NameList holding {id 3, address A}, address A gives 3 and address B gives
	   * -1. config.DeviceAddress must not be null.
	   */
	  private int  GetIdBase(NameConfig config)
	    {
	    	
	    	for (int i=0;i<NameList.size();i++){
	    		NameConfig _config=NameList.get(i);
	    		if ( config.DeviceAddress.equals(_config.DeviceAddress)){
	    			return NameList.get(i).id;
	    		
	    		}
	    	}
	    	return -1;
	    }
	    
	    /**
	     * Scans every row and deletes the first one whose address matches. It then clears the
	     * shown name at position_index, drops that address from NameList and refreshes the list.
	     * If no row matches, nothing changes.
	     */
	    private void deleteDataFromBase(NameConfig config)
	    {
	    Cursor cursor = database.query(ConfigDataBase.TABLE_NAME, 
	                   new String[] {ConfigDataBase.UID,ConfigDataBase.DEVICENAME, ConfigDataBase.DEVICEADDRESS}, 
	                   null, null, null, null, null);
	    
	    while (cursor.moveToNext()){
	 	    String device_address=null;
	 	    int id = cursor.getInt(cursor.getColumnIndex(ConfigDataBase.UID));
   	 	    
	 	    final int columnIndex = 
	        	      cursor.getColumnIndex(ConfigDataBase.DEVICEADDRESS);
	 	    
	 	    // getColumnIndex gives -1 for a missing column; the address is read only when the
	 	    // column exists.
	 	    if (columnIndex != -1) {
		 	     device_address = cursor.getString(columnIndex);
		      }
	 	    if ( columnIndex != -1 && device_address.equals(config.DeviceAddress) ){
	 	    	// The where clause is built from the integer row id, so no quoting is needed.
	 	    	String where = "_id="+id;
	 	    	
	 	    	database.delete(ConfigDataBase.TABLE_NAME, where, null);
				foundDevices.get(position_index).visible_name=null;
				for(int i=0;i<NameList.size();i++){
	    	    	String _DeviceAddress=NameList.get(i).DeviceAddress;
	    	    	if (config.DeviceAddress.equals(_DeviceAddress)){
	    	    		NameList.remove(i);//id база
	    	    		
	    	    	}
	    	    }
		    	adapter.notifyDataSetChanged();
	    	    // The cursor is closed on both the match and no-match paths.
	    	    cursor.close();
	 	    	return;
	 	    }
	    }
	     cursor.close();   
	    return;
	    }	   
	    
	    private void saveDataToBase(NameConfig config)
	    {
	    	ContentValues cv = new ContentValues();
	    	
	    	cv.put(ConfigDataBase.DEVICENAME, config.DeviceName);
		    cv.put(ConfigDataBase.DEVICEADDRESS, config.DeviceAddress);
		    
		    // An address already in NameList updates its row; otherwise a new row is inserted and
		    // the record keeps its row id, so each address keeps one row while the cache is current.
		    int id=GetIdBase(config);
		    // insert returns the new row id, or -1 on error, which is then stored as the record's
		    // id.
		    if (id==-1)
			    config.id=(int)database.insert(ConfigDataBase.TABLE_NAME, null, cv);
		    else{
		    	String where = "_id="+id;
		    	database.update(ConfigDataBase.TABLE_NAME, cv, where, null);//Обновляем
		    }
	    }
	    
	    /**
	     * Appends every row to the given list without clearing it first; configureBluetooth calls
	     * it once per onCreate with the NameList field.
	     */
	    private void loadDataFromBase(ArrayList<NameConfig> NameList)
	    {
	    Cursor cursor = database.query(ConfigDataBase.TABLE_NAME, 
	                   new String[] {ConfigDataBase.UID,ConfigDataBase.DEVICENAME, ConfigDataBase.DEVICEADDRESS}, 
	                   null, null, null, null, null);
	    
	    while (cursor.moveToNext()){
	 	   NameConfig config= new NameConfig();
	 	    int id = cursor.getInt(cursor.getColumnIndex(ConfigDataBase.UID));
	 	    String name = cursor.getString(cursor.getColumnIndex(ConfigDataBase.DEVICENAME));
	 	    final int columnIndex = 
	        	      cursor.getColumnIndex(ConfigDataBase.DEVICEADDRESS);
	 	    config.id=id;
	 	    config.DeviceName=name;
	 	    String DeviceAddress=null;
	 	    if (columnIndex != -1) {
	 	     DeviceAddress = cursor.getString(columnIndex);
	 	    }
	 	    config.DeviceAddress=DeviceAddress;
	 	    Log.i("LOG_TAG", "ROW " + id + " HAS NAME " + name);
	 	    NameList.add(config);
	    }
	    cursor.close();
	    }
	    
	    //============================================================================
		// This function gets bluetooth configuration
		//============================================================================
		private void configureBluetooth() 
		{	
			// Get bluetooth from phone
			if (android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
				// Below API 18 the static default adapter is used; from API 18 on it comes from
				// the BluetoothManager system service.
				bluetooth=BluetoothAdapter.getDefaultAdapter();
			} else {
				final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
				bluetooth = bluetoothManager.getAdapter();
			}
			
			//здесь же подключаемся к базе
			configHelper=new ConfigDataBase(this);
			// The database is opened and the cache filled here, so saves from the name dialog find
			// existing row ids.
			database=configHelper.getWritableDatabase();
			loadDataFromBase(NameList);
		}
		//============================================================================
		/**
		 * Check if Device is New
		 * @param Device
		 */
		private boolean CheckDevice(BluetoothDevice Device)
		{
	    // Returns false when an entry with the same address is already listed, so repeated
	    // ACTION_FOUND broadcasts add a device only once.
	    for(int i=0;i < foundDevices.size();i++)
		{
	    	BluetoothDevice _device=foundDevices.get(i).device;
	    	if(Device.getAddress().equals(_device.getAddress())) return false;
		}
	   
		return true;
		}
		
		/**
		 * LoadNameDevice
		 * @param device_address
		 */
		private String load_name_from_base(String device_address)
		{
		// Reads the table directly instead of NameList and returns the name from the first row
		// with this address. It returns null when there is none, and the row then shows without a
		// custom name.
		Cursor cursor = database.query(ConfigDataBase.TABLE_NAME, 
                new String[] {ConfigDataBase.UID,ConfigDataBase.DEVICENAME, ConfigDataBase.DEVICEADDRESS}, 
                null, null, null, null, null);
	    
		    while (cursor.moveToNext()){
		    	
		    	String address=null;
		 	    int columnIndex = cursor.getColumnIndex(ConfigDataBase.DEVICEADDRESS);
		 	    
		 	    if (columnIndex != -1) {
		 	       address = cursor.getString(columnIndex);
		 	     }
		 	    
		    	if(address.equals(device_address)){
		    		 String name = cursor.getString(cursor.getColumnIndex(ConfigDataBase.DEVICENAME));
		    		 cursor.close();
		    		 return name;
		    		 
		    	}
		      }
		     cursor.close();
		     
		     return null;
		}
		//============================================================================
		// Receiver for search for Broadcaster data search
		//============================================================================
		BroadcastReceiver discoveryResult = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// State broadcasts only retry a failed scan start once the radio reports STATE_ON;
				// the return keeps them out of the found-device path.
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
					if (!StartResult && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON)
						StartResult=bluetooth.startDiscovery();
					return;
				}
				// Get the bluetooth device from the intent
				BluetoothDevice teleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only addresses not yet listed are added, each with its saved name or null.
				if(CheckDevice(teleDevice))
				{	
					Log.d("BLUETOOTH_CLIENT", "Found device " + teleDevice.getName()+" Adress "+teleDevice.getAddress());
					DeviceName _devicename=new DeviceName();
					_devicename.device = teleDevice;
					String name=load_name_from_base(teleDevice.getAddress());
					_devicename.visible_name=name;
					foundDevices.add(_devicename);
					adapter.notifyDataSetChanged();
			}
				
			}
		};
		
		//============================================================================
		// Set up all list view callbacks, clicks, creation, etc.
		//============================================================================
		private void setupListView()
		{
			// The adapter and the click handlers share foundDevices, so every change to it must be
			// followed by notifyDataSetChanged.
			foundDevices = new ArrayList<DeviceName>();
			adapter=new MyAdapter(this, foundDevices);
			list=(ListView) findViewById(R.id.adapter_list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,int position, long id)
				{
					
						//Do connect
					device = foundDevices.get(position).device;

					Log.d("BLUETOOTH_CLIENT", "ConnectDevice " + device.getName()+" Adress "+device.getAddress());
					
					Intent intent = new Intent();
					intent.putExtra("BtmDevice", device.getAddress());
					intent.putExtra("BtmDeviceName",device.getName());
					intent.putExtra("DeviceName", foundDevices.get(position).visible_name);
					//Тип устройтва bluetooth 
					intent.putExtra("DeviceType",MainActivity.BTM);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View arg1,int _position_index, long arg3) {
					// Stores the entry, index and device for the name dialog; returning true
					// consumes the press, so onItemClick does not also fire.
					device_name = foundDevices.get(_position_index);
					position_index=_position_index;
					device = foundDevices.get(_position_index).device;

					showDialog(IDD_NAME);
					return true;
				}
				
			});
		}


		
		
}
