/*
 * Drives the main screen that arms and disarms loops and switches outputs on a remote panel, over
 * either classic Bluetooth (BluetoothService) or BLE (BluetoothLeService). Both services are given
 * the same FulShIndData object, and all exchange with them goes through its fields. The activity
 * writes requests into it, such as MakeFlag, Pin, NewPSW and selections, and reads back status,
 * such as ConnectFlag, IndFlag, loop states and kop_* values. A Handler-driven Timer runs every
 * 500 ms on the main thread and turns that shared state into screen text, sounds, reconnect
 * attempts and saved preferences. Permissions must be granted before prepareInit starts and binds
 * the transport service. Three fragment tabs (partitions, zones, outputs) are swapped by a
 * TabHost.
 */
package com.lorrabex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrabex.BtmTransport.BluetoothLeService;
import com.lorrabex.transport.FulShIndData;
import com.lorrabex.transport.IndState;
import com.lorrabex.transport.LogSystem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity owns the shared fullIndData and both service connections, so its lifecycle
 * callbacks decide when the transports run. onCreate, then onStart, binds the classic service.
 * onStop and onDestroy unbind or stop it. Exit disconnects and finishes.
 */
public class MainActivity extends AppCompatActivity implements OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * The three request codes get identical handling in onRequestPermissionsResult; each
	 * permission-check helper uses its own code.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 0xFF;
	private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 0xFE;
	private static final int BLUETOOTH_AND_NOTIFICATION_PERMISSION_REQUEST_CODE = 0xFD;

	private static final String TAG_BLUETOOTH = "BLUETOOTH";

	/**
	 * Completes the deferred start-up when permissions were missing at onCreate. If the first
	 * permission in the answer was granted and prepareInit has not yet run, it starts the service
	 * and binds it. Otherwise it shows a long toast asking for the permissions in the OS settings.
	 * An empty result array, which Android delivers when the request is cancelled, does nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        	case LOCATION_PERMISSION_REQUEST_CODE:
			case BLUETOOTH_PERMISSION_REQUEST_CODE:
			case BLUETOOTH_AND_NOTIFICATION_PERMISSION_REQUEST_CODE:{
				// Only grantResults[0] decides. For the Bluetooth request that is
				// BLUETOOTH_CONNECT, and for the location request it is fine location.
				if (grantResults.length> 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// sConn is null until prepareInit has run. The check stops a second grant
						// from creating a second connection object and binding twice.
						if (sConn == null) {
							prepareInit();
							bindService(intent, sConn, 0);
						}
					} else {
						Toast.makeText(this,
								"Необходимо предоставить разрешения в настройках ОС Android для приложения",
								Toast.LENGTH_LONG).show();
					}
				}
        	}
        		break;
        }
    }
	

	/**
	 * Запрос разрешения
	 * @return разрешение есть или его необходимо запросить
	 */
	private boolean checkAndRequestLocationPermission() {
		// Returns true only when both coarse and fine location are already granted. Otherwise it
		// starts an asynchronous request and returns false, and the answer arrives later in
		// onRequestPermissionsResult.
		boolean coarse = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED);
		boolean fine = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED);

		if (!coarse || !fine) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION
					},
					LOCATION_PERMISSION_REQUEST_CODE);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same pattern as the location check, for the API 31+ runtime permissions BLUETOOTH_CONNECT
	 * and BLUETOOTH_SCAN.
	 */
	private boolean checkAndRequestBluetoothPermission() {
		boolean connect = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
				== PackageManager.PERMISSION_GRANTED);
		boolean scan = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
				== PackageManager.PERMISSION_GRANTED);

		if (!connect || !scan) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.BLUETOOTH_SCAN,
					},
					BLUETOOTH_PERMISSION_REQUEST_CODE);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same pattern for API 33+, with POST_NOTIFICATIONS added to the request.
	 */
	private boolean checkAndRequestBluetoothAndNotificationPermission() {
		boolean connect= (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
				== PackageManager.PERMISSION_GRANTED);
		boolean scan = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
				== PackageManager.PERMISSION_GRANTED);
		boolean notification = (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED);

		if (!scan || !connect || !notification) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.POST_NOTIFICATIONS
					},
					BLUETOOTH_AND_NOTIFICATION_PERMISSION_REQUEST_CODE);
			// The request for all three permissions is still sent. The return value looks only at
			// the Bluetooth pair, so start-up continues at once when only the notification
			// permission is missing.
			return scan && connect;
		} else {
			return true;
		}
	}

	/**
	 * Picks the permission set for the running SDK level, newest first. A false return means a
	 * request dialog is pending and the caller must not start Bluetooth work yet. Below API 23 no
	 * runtime permissions exist, so it returns true.
	 */
	public boolean checkAndRequestPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return checkAndRequestBluetoothAndNotificationPermission();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return checkAndRequestBluetoothPermission();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return checkAndRequestLocationPermission();
		}
		return true;
	}

	/**
	 * Тип нумерации шлейфов (настройка ShNumberingType)
	 */
	public boolean shRealNumberingType;

	public final static int BTM = 1;
	public final static int BLE = 2;

	public Button VZ;
	public Button SN;
	Button CLR;
	public TextView ConText;
	public TextView group;

	private ArrayList<Ind8State> Interface;

	/**
	 * Main-thread Handler that drives the periodic Timer. It is created with the activity, so
	 * Timer bodies run on the UI thread and may touch views directly.
	 */
	private final Handler timeHandler = new Handler();
	/**
	 * Timer reschedules itself only while this is true. Exit and onDestroy set it to false to stop
	 * the loop after the current tick.
	 */
	private boolean initTime = true;

	Resources res;
	private boolean alarmSoundFlag = true;

	/**
	 * Read by onClick. Values 0 and 1 make VZ/SN act on loops, and any other value makes them act
	 * on outputs. No code in this class changes it after start.
	 */
	public int tabMode = 0;

	public String CHANNEL_ID = "WORK";
	public Button[] Sh = new Button[16];
	/**
	 * The single shared state object. onCreate registers it with MyApplication, and it is handed
	 * to both transport services, so each service and this activity read and write the same
	 * instance.
	 */
	public FulShIndData fullIndData = new FulShIndData();
	/* ---------- variables ---------- */
	private BluetoothLeService mBluetoothLeService = null;
	private boolean boundLe;
	protected int partition;
	private boolean bluetooth_enable;
	private MediaPlayer bip;
	private MediaPlayer onLine;
	private MediaPlayer offLine;
	/**
	 * Connection for the BLE service. On connect it initialises the service with fullIndData and
	 * then connects to the stored DeviceAddress. If initialisation fails, the activity is
	 * finished.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// After a failed initialize the activity finishes without connecting.
			if (!mBluetoothLeService.initialize(fullIndData)) {
				finish();
				return;
			}
			mBluetoothLeService.connect(fullIndData.DeviceAddress);
			boundLe = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService.close();
			mBluetoothLeService = null;
			boundLe = false;
		}
	};
	// Признак тактики взятия с задержкой
	private boolean WiteAndVzFlag = false;
    // Бит Звучит сигнал подключения диалога соединения
	boolean BipConnect = true;
	// Стандартный диалог с окном сообщения
	private AlertDialog InfoStringDialog = null;
	// Счеткик таймаута
	private int InputTimeTic = 0;
	// Текст в окне диалога подключаения
	private TextView dialogTextConnect = null;
	private TextView dialogAbout = null;

	private boolean redrawTabFlag = false;
	private boolean RedrawZoneFlag = false;

	// уменьшаем частоту перезапуска биндера и пакетов
	private static final int ReconnectPause = 2;
	/**
	 * Counts Timer ticks while a reconnect is requested. CheckReConnect compares it with
	 * ReconnectPause to space out restarts.
	 */
	private int Reconnectcount = 0;

	// Счетчик до сброса сообщения

	private int ClearFlag = 0;

	/**
	 * Dialog ids passed to showDialog/onCreateDialog.
	 */
	private static final int IDD_VZ = 0;
	private static final int IDD_SN = 1;
	private static final int IDD_GROUP = 2;
	private static final int IDD_ABOUT = 3;
	private static final int IDD_PSW = 4;
	private static final int IDD_INFO = 5;
	private static final int IDD_NET_STATE = 16;
	private static final int TIC_TIME_OUT_RECONNECT = 7;
	private static final int IDM_SCAN = 10;
	private static final int IDM_LE_SCAN = 11;
	private static final int IDM_CHECK_SN = 13;
	private static final int IDM_CHECK_VZ = 12;
	private static final int IDM_CHECK_SELECT_SN = 15;
	private static final int IDM_CHECK_SELECT_VZ = 14;
	private static final int IDM_PARTITION = 17;
	private static final int IDM_KEY_NO_SELECT = 18;

	// Бит удержания тревоги
	private boolean NoAlarmFlag;
	/**
	 * trevState gathers this tick's alarm code from CalcTrevState, and newTrevState keeps the
	 * previous tick's code. TrevIndClear compares the two to decide when to start the alarm sound.
	 */
	private long trevState = 0;
	private long newTrevState = 0;
	private boolean UpdateFlag = false;

	private int ShSize = 8;
	private int PartitionShSize = 0;


	private boolean VzAndGoFlag;
	private boolean TimeFlag;
	private NotificationManager mNotifyMgr;
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Periodic tick, first posted 500 ms after onCreate. Each run handles a pending info message,
	 * reposts itself while initTime holds, flips TimeFlag, then runs the status handlers in a
	 * fixed order. Because it reposts before doing the work, an exception later in the body still
	 * leaves the next tick scheduled.
	 */
	private Runnable Timer = new Runnable() {
		@Override
		public void run() {
			// MakeFlag fINFO means new text is waiting in InfoSting. The cached dialog
			// is reused with updated text; the first time, showDialog creates it. The flag is
			// reset so the message appears once.
			if (fullIndData.MakeFlag == FulShIndData.fINFO) {
				if (InfoStringDialog != null) {
					InfoStringDialog.setMessage(fullIndData.InfoSting);
					InfoStringDialog.show();
				} else
					showDialog(IDD_INFO);
				fullIndData.MakeFlag = 0;
			}
			if (initTime) {
				timeHandler.postDelayed(this, 500);// повтор через 500
													// милисекунд
			}
			// TimeFlag alternates every tick, giving a 1 s cycle. IndTactics shows its warning on
			// true ticks and restores the device name on false ticks, so the warning blinks.
			if (TimeFlag)
				TimeFlag = false;
			else
				TimeFlag = true;

			// Order matters. CalcTrevState must fill trevState before TrevIndClear reads and
			// resets it. IndConnect runs last so that messages set earlier in the tick by
			// IndContext or IndTactics can be overwritten by the connection-lost text.
			CheckReConnect();
			IndTactics();

			CalcTrevState();
			TrevIndClear();
			IndContext();
			ChangePSW();
			IndConnect();
			// The numbering-type preference is re-read every tick, so a change made in the
			// settings screen takes effect within 500 ms without a restart.
			shRealNumberingType = mySharedPreferences.getBoolean("ShNumberingType", false);
		}
	};

	private MediaPlayer alarmSound = null;
	private boolean StopAlarmSoundFlag = false;
	boolean bound = false;

	/**
	 * Признак планшета, передается в настройки
	 */
	private boolean tablet;
	private TabHost mTabHost; // таб
	/**
	 * Maps the tab tags "Tab1", "Tab2" and "Tab3" to TabInfo. onTabChanged looks tabs up here, and
	 * an unknown tag yields null.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<>(); // массив с
													// фрагментами
	private TabInfo mLastTab = null; // последняя вкладка

	private BluetoothService transportService;


	/**
	 * Builds the title string from the app_name_t resource, a space, and the version from
	 * getVersion.
	 */
	public static String getTitleApplication(Resources res, Context context) {
		String temp = res.getString(R.string.app_name_t);
		temp += " " + getVersion(context);
		return temp;
	}

	public static String getApplicationName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}

	/**
	 * Reads versionName of this package from the PackageManager. A lookup failure is logged, and a
	 * missing name becomes the literal "unknown", so callers never receive null.
	 */
	public static String getVersion(Context context) {
		String version = null;

		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(context.getClass().getSimpleName(),
					"Could not get version from manifest.");
		}

		if (version == null) {
			version = "unknown";
		}

		return version;
	}



	private void CancelNotification() {
		mNotifyMgr.cancel(NOTIFICATION_ID);
	}

	/**
	 * Posts an ongoing, non-dismissable notification that reopens MainActivity when tapped. It
	 * always uses NOTIFICATION_ID, so repeated calls replace the same notification, and
	 * CancelNotification removes it.
	 */
	private void ShowNotification() {
		PendingIntent contentIntent;
		{
			int PendingIntentFlag;
			// FLAG_IMMUTABLE exists from API 23. It is required for PendingIntents from API 31, so
			// it is added on M and later; older releases get FLAG_UPDATE_CURRENT alone.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				PendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
			else
				PendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

			Intent pIntent = new Intent(this, MainActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, pIntent,
					PendingIntentFlag);
		}
		final Builder builder;

		// Notification channels exist only from API 26. Creating a channel with an existing id
		// again is harmless, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "INFO",
					NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription("My channel description");
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(false);
			mNotifyMgr.createNotificationChannel(mChannel);
		}

		int icon = R.drawable.icon_prtbtm_google_play_7_2;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Builder(this, CHANNEL_ID);
		} else {
			builder = new Builder(this);
		}
		builder.setAutoCancel(false);
		builder.setTicker("Клавиатура");
		builder.setContentTitle("Клавиатура");
		builder.setContentText("Bluetooth Клавиатура включена");
		builder.setSmallIcon(icon);
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		builder.setSubText("");
		builder.setNumber(100);
		builder.build();
		// getNotification returns the built notification that the flags are then applied to; the
		// result of the earlier build() call is not kept.
		Notification notification = builder.getNotification();
		// Уведомление не очищается пользователем
		notification.flags |= Notification.FLAG_NO_CLEAR;
		mNotifyMgr.notify(NOTIFICATION_ID, notification);
	}

	// Признак перерисовки закладки
	public boolean RedrawTab() {
		// One-shot read-and-clear flag. After RedrawInterface, the first caller gets true and
		// every later caller gets false until the next RedrawInterface. The tab and zone views
		// therefore each have their own flag.
		if (redrawTabFlag) {
			redrawTabFlag = false;
			return true;
		}
		return false;
	}

	public boolean RedrawZone() {
		if (RedrawZoneFlag) {
			RedrawZoneFlag = false;
			return true;
		}
		return false;
	}

	/**
	 * Marks both the tab view and the zone view for redraw. The views are not refreshed here;
	 * refresh waits for something to poll RedrawTab or RedrawZone.
	 */
	private void RedrawInterface() {
		redrawTabFlag = true;
		RedrawZoneFlag = true;
	}

	// Промежуточные меню и функции******************************************
	private void SelectAll() {
		// Selects every loop in both the full list and the current partition list, except loops
		// whose ShType is 2 or 3. Only partition entries get UpdateFlag set. Each state is
		// fetched, changed and written back with the Set* methods.
		IndState FilledState;
		for (int i = 0; i < fullIndData.ShSize; i++) {
			// Шлейфы типов 2 и 3 не выбираем
			FilledState = fullIndData.GetFullShState(i);
			if ((FilledState.ShType != FulShIndData.TrTipe)
					&& (FilledState.ShType != FulShIndData.PgTipe)) {
				FilledState.Select = true;
				fullIndData.SetFullShState(i, FilledState);
			}
		}
		for (int i = 0; i < fullIndData.PartitionShSize; i++) {
			FilledState = fullIndData.GetPartitionShState(i);
			// Шлейфы типов 2 и 3 не выбираем
			if ((FilledState.ShType != FulShIndData.TrTipe)
					&& (FilledState.ShType != FulShIndData.PgTipe)) {
				FilledState.Select = true;
				FilledState.UpdateFlag = true;
				fullIndData.SetPartitionShState(i, FilledState);
			}
		}
		RedrawInterface();
	}

	/**
	 * Clears the selection on every loop in both lists and on every output key, marking the loops
	 * for update. It is called on Back and when the partition number changes.
	 */
	private void UnSelectAll() {
		IndState FilledState;
		for (int i = 0; i < fullIndData.ShSize; i++) {
			FilledState = fullIndData.GetFullShState(i);
			FilledState.Select = false;
			FilledState.UpdateFlag = true;
			fullIndData.SetFullShState(i, FilledState);
		}
		for (int i = 0; i < fullIndData.PartitionShSize; i++) {
			FilledState = fullIndData.GetPartitionShState(i);
			FilledState.Select = false;
			FilledState.UpdateFlag = true;
			fullIndData.SetPartitionShState(i, FilledState);
		}
		// Output keys are edited in place in OutKeyState, with no setter and no UpdateFlag.
		for (int i = 0; i < fullIndData.PowerKeyAmount; i++) {
			// Снемаем выбор
			fullIndData.OutKeyState[i].Select = false;
		}
		RedrawInterface();
	}

	// удаляем всю информацию о разделах
	private void ClearPartitionCfg() {
		// Resets all 16 partitions: state, name and their 16 loop-mask entries. AllShTrevSatate is
		// set to a fixed value.
		for (int i = 0; i < FulShIndData.PartitionMax; i++) {
			fullIndData.Partition[i].State = 0;
			fullIndData.Partition[i].PartitionName = "";
			for (int j = 0; j < 16; j++)
				fullIndData.Partition[i].ShMsk[j] = 0;
		}
		fullIndData.AllShTrevSatate = 0x3;
	}

	/**
	 * Starts a classic Bluetooth device search. It returns at once while permissions are pending.
	 * Otherwise it drops both transports, wipes partition, loop and key data plus the version,
	 * sets ScanFlag, and opens BluetoothScanActivity. The choice comes back in onActivityResult
	 * under IDM_SCAN.
	 */
	private void beginScanDevice() {
		if (!checkAndRequestPermission())
			return;
		Log.d(TAG_BLUETOOTH, "beginScanDevice()");

		// The classic link is dropped only while bound, because transportService is set only after
		// the binding callback.
		if (bound)
			transportService.disconnectBC02();

		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}

		// Vers = -1 marks the device version as unknown until the new device reports it.
		// connect_dialog_text then uses the short status text.
		fullIndData.PartitionMask = 0;
		ClearPartitionCfg();
		fullIndData.ClearAllPartitionSh();
		fullIndData.ClearAllKey();
		fullIndData.Vers = -1;

		fullIndData.ScanFlag = true;

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, BluetoothScanActivity.class);
		startActivityForResult(intent, IDM_SCAN);
	}

	/**
	 * Binds the BLE service with BIND_AUTO_CREATE, which creates it if needed. The actual connect
	 * happens in mServiceConnection.onServiceConnected, using fullIndData.DeviceAddress.
	 */
	private void StartBleService() {
		mDeviceAddress = fullIndData.DeviceAddress;
		Intent gattServiceIntent = new Intent(MainActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only while a service reference is held, so repeated calls do not unbind twice.
	 */
	private void StopBleService() {
		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
	}

	/**
	 * Same flow as beginScanDevice, but it opens BluetoothLeScanActivity and expects the
	 * IDM_LE_SCAN result.
	 */
	private void beginScanLeDevice() {
		if (!checkAndRequestPermission())
			return;
		Log.d(TAG_BLUETOOTH, "beginScanDevice()");

		if (bound)
			transportService.disconnectBC02();

		StopBleService();

		fullIndData.PartitionMask = 0;
		ClearPartitionCfg();
		fullIndData.ClearAllPartitionSh();
		fullIndData.ClearAllKey();
		fullIndData.Vers = -1;

		fullIndData.ScanFlag = true;

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, BluetoothLeScanActivity.class);
		startActivityForResult(intent, IDM_LE_SCAN);
	}

	private String mDeviceAddress;

	/**
	 * Fills the connection-state dialog and returns whether the link counts as fully up, which
	 * sets the toolbar icon in IndConnect. For device version 6 and above, true needs ConnectFlag,
	 * BtmPolling and ArmConnect. For older versions ConnectFlag alone is enough. Red parts are
	 * marked up with HTML font tags for Html.fromHtml.
	 */
	private boolean connect_dialog_text() {

		// Before the IDD_NET_STATE dialog has ever been created there is no view to fill, and the
		// method reports true. The icon then shows connected whenever data arrives.
		if (dialogTextConnect == null)
			return true;

		boolean ConnectTmp = false;

		// Version 6+ devices report extended status: server link, power, battery, external supply
		// and channels. Older ones get a single line.
		if (fullIndData.Vers >= 6) {

			if (fullIndData.ConnectFlag) {
				String ArmConnectText;
				// Основной канал
				if (fullIndData.ArmConnect) { // В режиме работы с сервером
												// основной канал показываем
					// как наличие связи с сервером
					ArmConnectText = "есть";

				} else {
					ArmConnectText = "<font color=\"red\">".concat("отсутствует").concat("</font>");
				}

				// Канал КОП
				String ArmBtmCHText;
				if (fullIndData.BtmPolling) { // Если пакеты от КОП приходят
												// значит канал есть
					ArmBtmCHText = "есть";
					// The result is true only when both BtmPolling and ArmConnect hold; it stays
					// false when only the panel link is up.
					ConnectTmp = fullIndData.ArmConnect;
				} else {
					ArmBtmCHText = "<font color=\"red\">".concat("отсутствует")
							.concat("</font>");
				}

				// Питание
				String ArmPowerText;
				String ArmPowerBatText;

				// kop_pwr = -1 means no direct reading, and the code falls back to the ArmPower
				// flag. A reading of 0 means mains present, and any other value means absent.
				if (fullIndData.kop_pwr != -1) {
					if (fullIndData.kop_pwr != FulShIndData.KOP_PWR_OK) {
						ArmPowerText = "отсутствует";
					}
					else {
						ArmPowerText = "есть";
					}
				} else {
					if (fullIndData.ArmPower){
						ArmPowerText = "есть";
					}
					else{
						ArmPowerText = "<font color=\"red\">".concat("отсутствует").concat("</font>");
					}
				}

				// Battery codes: 0 charged, 1 charging, 3 or 4 discharging, 5 discharged (red), 2
				// faulty (red), any other code empty text. For example, kop_bat = 4 shows the
				// discharging text. With -1 the ArmPowerBat flag decides.
				if (fullIndData.kop_bat != -1) {
					if (fullIndData.kop_bat == FulShIndData.BAT_OK) {
						ArmPowerBatText = "заряжен";
					}
					else
					{

						if (fullIndData.kop_bat == FulShIndData.BAT_CHARGE) {
							ArmPowerBatText = "заряжается";
						}
						else
						{

							if ((fullIndData.kop_bat==FulShIndData.BAT_DISCHARGE_H)||(fullIndData.kop_bat==FulShIndData.BAT_DISCHARGE_M)){
								ArmPowerBatText = "разряжается";
							}
							else
							{
								if (fullIndData.kop_bat==FulShIndData.BAT_DISCHARGE_L) {
									ArmPowerBatText = "<font color=\"red\">".concat("разряжен")
											.concat("</font>");
								}
								else {
									if (fullIndData.kop_bat==FulShIndData.BAT_ERROR){

										ArmPowerBatText = "<font color=\"red\">".concat("неисправен")
												.concat("</font>");
									}
									else
									{
										ArmPowerBatText = "";
									}
								}
							}
						}
					}
				} else {
					if (fullIndData.ArmPowerBat) {
						ArmPowerBatText = "исправен";
					} else {
						ArmPowerBatText = "<font color=\"red\">".concat("неисправен")
								.concat("</font>");
					}
				}

				// РИП
				String ArmExtPowerText;
				// External supply codes: 0 connected, 2 disconnected, 1 faulty (red), any other
				// code empty text. -1 shows it as absent.
				if (fullIndData.kop_rip != -1) {
					if (fullIndData.kop_rip == FulShIndData.RIP_OK) {
						ArmExtPowerText = "подключен";
					}
					else
					{
						if (fullIndData.kop_rip==FulShIndData.RIP_OFF) {
							ArmExtPowerText = "отключен";
						}
						else
						{
							if (fullIndData.kop_rip==FulShIndData.RIP_ERROR) {
								ArmExtPowerText = "<font color=\"red\">".concat("неисправен").concat("</font>");
							}
							else
							{
								ArmExtPowerText = "";
							}
						}
					}
				} else {
					ArmExtPowerText = "отсутствует";
				}
				String connect_chanelText="<br />";
				// For each channel, codes 1 and 2 are shown as active and 3 as current. Code 0 or
				// -1 adds nothing to the text.
				if (fullIndData.kop_ethernet != -1) {
					if ((fullIndData.kop_ethernet == FulShIndData.SHANNAL_ON_NO_ARM) || (fullIndData.kop_ethernet==FulShIndData.SHANNAL_ON)){
						connect_chanelText += "канал ethernet/wifi  активен <br />";
					}
					else
					{
						if (fullIndData.kop_ethernet==FulShIndData.SHANNAL_CURRENT){
							connect_chanelText += "канал ethernet/wifi  текущий <br />";
						}
					}
				}
				if (fullIndData.kop_gprs_sim1 != -1) {
					if ((fullIndData.kop_gprs_sim1 == FulShIndData.SHANNAL_ON_NO_ARM) || (fullIndData.kop_gprs_sim1==FulShIndData.SHANNAL_ON)){
						connect_chanelText += "канал gprs sim1  активен <br />";
					}
					else
					{
						if (fullIndData.kop_gprs_sim1==FulShIndData.SHANNAL_CURRENT){
							connect_chanelText += "канал gprs sim1  текущий <br />";
						}
					}
				}
				if (fullIndData.kop_gprs_sim2 != -1) {
					if ((fullIndData.kop_gprs_sim2 == FulShIndData.SHANNAL_ON_NO_ARM) || (fullIndData.kop_gprs_sim2==FulShIndData.SHANNAL_ON)){
						connect_chanelText += "канал gprs sim2  активен <br />";
					}
					else
					{
						if (fullIndData.kop_gprs_sim2==FulShIndData.SHANNAL_CURRENT){
							connect_chanelText += "канал gprs sim2  текущий <br />";
						}
					}
				}

				// Signal quality is shown only when it was reported (not -1) and is not 99. For
				// example, kop_sim1_csq = 17 adds "csq sim1=17".
				if (fullIndData.kop_sim1_csq != -1 && fullIndData.kop_sim1_csq != FulShIndData.CSQ_UNDEFINED) {
					connect_chanelText += "csq sim1="+ fullIndData.kop_sim1_csq+"<br />";
				}
				if (fullIndData.kop_sim2_csq != -1 && fullIndData.kop_sim2_csq != FulShIndData.CSQ_UNDEFINED) {
					connect_chanelText += "csq sim2="+ fullIndData.kop_sim2_csq+"<br />";
				}

				dialogTextConnect.setTextColor(Color.BLACK);
				if (fullIndData.BtmPolling)
					dialogTextConnect
							.setText(Html.fromHtml(
									"Связь по bluetooth-есть <p>"
									+ " Связь с КОП-"
									+ ArmBtmCHText
									+ "<p> Связь с сервером-"
									+ ArmConnectText
									+ connect_chanelText
									+ "<p> Питание КОП:"
									+ " <br /> 220-"
									+ ArmPowerText
									+ "<br /> аккумулятор-"
									+ ArmPowerBatText
									+ "<br /> РИП-"
									+ ArmExtPowerText
							));
				else
					dialogTextConnect
							.setText(Html.fromHtml(
									"Связь по bluetooth-есть <p>"
									+ " Связь с КОП-"
									+ ArmBtmCHText));

			} else {

				dialogTextConnect
						.setTextColor(Color.RED);

				// With BLE_STATE 1 on a BLE device, a lost link is reported as a wrong access code
				// instead of as no Bluetooth link.
				if ((fullIndData.BLE_STATE == FulShIndData.BLE_PSW_ERROR) && (fullIndData.DeviceBLE)) {
					dialogTextConnect
							.setText("Ошибка кода доступа \n\n");
				} else {
					dialogTextConnect
							.setText("Связь по bluetooth-отсутствует\n\n");
				}

				ConnectTmp = false;
			}
		} else {
			// Pre-version-6 devices have no server-link data, so a live Bluetooth link alone
			// counts as fully connected.
			if (fullIndData.ConnectFlag) {
				dialogTextConnect.setTextColor(Color.BLACK);
				dialogTextConnect.setText("Связь по bluetooth-есть");
				ConnectTmp = true;
			} else {
				dialogTextConnect
						.setTextColor(Color.RED);
				if ((fullIndData.BLE_STATE == FulShIndData.BLE_PSW_ERROR) && (fullIndData.DeviceBLE)) {
					dialogTextConnect
							.setText("Ошибка кода доступа \n\n");
				} else {
					dialogTextConnect
							.setText("Связь по bluetooth-отсутствует\n");
				}
				ConnectTmp = false;
			}
		}

		return ConnectTmp;
	}

	// ----------------------------------------------------------
	// Обработка пунктов меню
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handles the toolbar menu. Each handled item returns true, and unknown ids fall through
		// to false.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case R.id.action_le_scan: {
				beginScanLeDevice();
				return true;
			}

			case R.id.action_scan: {
				beginScanDevice();
				return true;
			}

			case R.id.action_connect: {
				// Opening the state dialog while disconnected also requests a reconnect.
				// CheckReConnect picks up ReConnectFlag on later ticks.
				if (!fullIndData.ConnectFlag) {
					fullIndData.ReConnectFlag = true;
				}
				showDialog(IDD_NET_STATE);
				return true;
			}

			case R.id.action_about: {
				showDialog(IDD_ABOUT);
				return true;
			}

			// The settings screen gets the tablet flag, which onCreate always sets to true.
			case R.id.action_connect_setting: {
				Intent intent = new Intent(this, ContexManager.class);
				intent.putExtra("Tablet", this.tablet);
				startActivity(intent);
				return true;
			}

			case R.id.action_exit: {
				Exit();
				return true;
			}

			case R.id.action_psw: {
				showDialog(IDD_PSW);
				return true;
			}

		}
		return false;
	}

	private EditText dialogOldPsw;
	private EditText dialogNewPsw;
	private EditText dialogRepeatPsw;
	private TextView dialogTextPsw;
	private EditText dialogTextVz;
	private EditText dialogTextSn;
	// Смена пароля

	private boolean SetNewPsw() {
		String newDevicePSW;
		String repeatPSW;

		// Changes the device password in two checks. The typed current password must equal
		// DevicePSW, and the new password must match its repeat. Only then are NewPSW and MakeFlag
		// 4 set, which hands the request to the transport; ChangePSW later reacts to fNewPSW. Any
		// failure shows a toast and returns false, and the PSW dialog's button handler then leaves
		// the dialog open.
		if (dialogOldPsw.getText().toString().equals(fullIndData.DevicePSW)) {
			newDevicePSW = dialogNewPsw.getText().toString();
			repeatPSW = dialogRepeatPsw.getText().toString();

			if (newDevicePSW.equals(repeatPSW)) {
				fullIndData.NewPSW = newDevicePSW;
				fullIndData.MakeFlag = FulShIndData.fPSW;
				return true;
			} else {
				Toast.makeText(getApplicationContext(),
						"Пароли не совпадают",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Текуший пароль не верен",
					Toast.LENGTH_LONG).show();
		}
		return false;
	}

	// ----------------------------------------------------------
	@Override
	public Dialog onCreateDialog(int id) {
		// Creates each managed dialog once. Android caches the result per id and calls
		// onPrepareDialog before every later showDialog. This is why the EditText fields are kept
		// as members and cleared there, and why InfoStringDialog is stored for Timer to reuse.
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		View Comfirm;

		switch (id) {

			case IDD_VZ:
				inflater = getLayoutInflater();
				Comfirm = inflater.inflate(R.layout.dialog_vz_box,
						(ViewGroup) findViewById(R.id.dialog_vz_box));
				// Код доступа
				dialogTextVz = (EditText) Comfirm.findViewById(R.id.editText1);

				builder = new AlertDialog.Builder(this);
				builder.setView(Comfirm);

				builder.setMessage("Введите код идентификации для взятия под охрану");
				// Arm request: the typed code goes to Pin and MakeFlag 1 tells the transport to
				// arm the selected loops. The context line shows the pending operation until
				// IndContext reports completion. Disarm below uses MakeFlag 2.
				builder.setPositiveButton("Взять", (dialog, which) -> {
					fullIndData.Pin = dialogTextVz.getText().toString();
					fullIndData.MakeFlag = FulShIndData.fVZ;
					SetContex("Взятие",
							res.getColor(R.color.GRAY));
					dialog.cancel();
				});
				builder.setNegativeButton("Отмена",
						(dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			case IDD_SN:
				inflater = getLayoutInflater();
				Comfirm = inflater.inflate(R.layout.dialog_vz_box,
						(ViewGroup) findViewById(R.id.dialog_vz_box));
				// Код доступа
				dialogTextSn = (EditText) Comfirm.findViewById(R.id.editText1);

				builder = new AlertDialog.Builder(this);
				builder.setView(Comfirm);
				builder.setMessage("Введите код идентификации для снятия с охраны");
				builder.setPositiveButton("Снять", (dialog, which) -> {
					fullIndData.Pin = dialogTextSn.getText().toString();
					fullIndData.MakeFlag = FulShIndData.fSN;
					SetContex("Снятие",
							res.getColor(R.color.GRAY));
					dialog.cancel();
				});
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			case IDD_GROUP:
			case IDD_ABOUT:
				inflater =
						getLayoutInflater();

				Comfirm = inflater
						.inflate(
								R.layout.dialog_connect_box,
								(ViewGroup) findViewById(R.id.dialog_connect_box));
				// Текстовое поле про программу
				dialogAbout = (TextView) Comfirm.findViewById(R.id.textConnect);

				// about_text_value is a format string filled with app name, version and build
				// date, in that order.
				dialogAbout.setText(String.format(
						getString(R.string.about_text_value),
						getApplicationName(this),
						getVersion(this),
						MyApplication.getBuildDate()));
				dialogAbout.setGravity(Gravity.CENTER_HORIZONTAL);

				builder = new AlertDialog.Builder(this);
				builder.setView(Comfirm);
				builder.setTitle("O программе");
				builder.setPositiveButton("Закрыть",
						(dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			case IDD_PSW:
				inflater = getLayoutInflater();
				Comfirm = inflater.inflate(R.layout.dialog_psw_box,
						(ViewGroup) findViewById(R.id.dialog_psw_box));
				// Код доступа
				dialogOldPsw = (EditText) Comfirm.findViewById(R.id.OldPsw);
				dialogNewPsw = (EditText) Comfirm.findViewById(R.id.NewPsw);
				dialogRepeatPsw = (EditText) Comfirm.findViewById(R.id.RepeatPsw);
				dialogTextPsw = (TextView) Comfirm.findViewById(R.id.textPsw);
				dialogTextPsw.setText("Cменить пароль подключения к bluetooth модулю "
						+ fullIndData.DeviceName);
				builder = new AlertDialog.Builder(this);
				builder.setView(Comfirm);
				builder.setPositiveButton("Сменить", (dialog, which) -> {
					if (SetNewPsw()) {
						SetContex("Смена пароля", res.getColor(R.color.GRAY));
						dialog.cancel();
					}
				});
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			// The info dialog is stored so Timer can update its message and show it again without
			// recreating it.
			case IDD_INFO:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(fullIndData.InfoSting);

				builder.setPositiveButton("Закрыть", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				InfoStringDialog = builder.create();
				return InfoStringDialog;
			// Only here does dialogTextConnect get a view. From then on connect_dialog_text
			// refreshes it every tick, even while the dialog is hidden.
			case IDD_NET_STATE:
				inflater = getLayoutInflater();
				Comfirm = inflater.inflate(R.layout.dialog_connect_box,
						(ViewGroup) findViewById(R.id.dialog_connect_box));
				// Текстовое поле состояния соединения
				dialogTextConnect = (TextView) Comfirm
						.findViewById(R.id.textConnect);
				builder = new AlertDialog.Builder(this);
				builder.setView(Comfirm);
				builder.setTitle("Состояние соединения");
				builder.setPositiveButton("Выход", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			// Confirmation shown when every selected loop is already in the requested state;
			// confirming opens the normal code dialog.
			case IDM_CHECK_SN:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Снять снятое?");
				builder.setPositiveButton("Снять", (dialog, which) -> showDialog(IDD_SN));
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();

			case IDM_CHECK_VZ:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Взять взятое?");
				builder.setPositiveButton("Взять", (dialog, which) -> showDialog(IDD_VZ));
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();

			case IDM_CHECK_SELECT_VZ:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Шлейфа не выбраны");
				// When nothing was selected, continuing selects every allowed loop and then asks
				// for the code.
				builder.setPositiveButton("Продолжить", (dialog, which) -> {
					SelectAll();
					showDialog(IDD_VZ);
				});
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			case IDM_KEY_NO_SELECT:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Ключи не выбраны");
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();
			case IDM_CHECK_SELECT_SN:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Шлейфа не выбраны");
				builder.setPositiveButton("Продолжить", (dialog, which) -> {
					SelectAll();
					showDialog(IDD_SN);
				});
				builder.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());
				builder.setCancelable(false);
				return builder.create();

		}
		return null;
	}

	// ----------------------------------------------------------
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {

		// Clears typed codes and passwords each time a cached dialog is reopened, so an earlier
		// entry is never resent by mistake.
		switch (id) {

			case IDD_VZ:
				dialogTextVz.setText("");
				break;
			case IDD_SN:
				dialogTextSn.setText("");
				break;
			case IDD_GROUP:
				break;
			case IDD_PSW:
				dialogOldPsw.setText("");
				dialogNewPsw.setText("");
				dialogRepeatPsw.setText("");
				break;

		}
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	private boolean CheckVZ() {
		// Изменеие структуры происходить не должно
		if (fullIndData.CheckCurrentStatePartition()) {
			// Returns true if some selected loop has a LogicState other than 2, so the arm dialog
			// opens directly. When all selected loops are 2, or none are selected, it returns
			// false and onClick asks for confirmation. CheckCurrentStatePartition chooses between
			// the full loop list and the partition list.
			for (int i = 0; i < fullIndData.ShSize; i++) {
				IndState FilledShState = fullIndData.GetFullShState(i);
				if (FilledShState.Select && FilledShState.LogicState != FulShIndData.Vz)
					return true;
			}
		} else {
			for (int i = 0; i < fullIndData.PartitionShSize; i++) {
				IndState FilledShState = fullIndData.GetPartitionShState(i);
				if (FilledShState.Select && FilledShState.LogicState != FulShIndData.Vz) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean CheckSelect() {
		// Изменеие структуры происходить не должно
		if (fullIndData.CheckCurrentStatePartition()) {
			// Returns true as soon as any loop in the active list (full or partition, as in
			// CheckVZ) is selected.
			for (int i = 0; i < fullIndData.ShSize; i++) {
				IndState FilledShState = fullIndData.GetFullShState(i);
				if (FilledShState.Select)
					return true;
			}
		} else {
			for (int i = 0; i < fullIndData.PartitionShSize; i++) {
				IndState FilledShState = fullIndData.GetPartitionShState(i);
				if (FilledShState.Select)
					return true;
			}
		}
		return false;
	}

	private boolean CheckSN() {
		// Изменеие структуры происходить не должно
		if (fullIndData.CheckCurrentStatePartition()) {
			// Disarm counterpart of CheckVZ: true if any selected loop has a LogicState other than
			// 1.
			for (int i = 0; i < fullIndData.ShSize; i++) {
				IndState FilledShState = fullIndData.GetFullShState(i);
				if (FilledShState.Select && FilledShState.LogicState != FulShIndData.Sn)
					return true;
			}
		} else {
			for (int i = 0; i < fullIndData.PartitionShSize; i++) {
				IndState FilledShState = fullIndData.GetPartitionShState(i);
				if (FilledShState.Select && FilledShState.LogicState != FulShIndData.Sn) {
					return true;
				}
			}
		}
		return false;
	}

	// Проверка повторного рестарта
	private void CheckReConnect() {
		// Перезапускаем следящии процедуры если нас об этом просят

		if (fullIndData.ReConnectFlag) {
			// Post-increment comparison: the counter goes 0, 1, 2, 3 over successive ticks with
			// the flag set, and the fourth tick (3 > 2) restarts the listener, about every 2 s.
			// Clearing the flag first means another restart needs a new request.
			if (Reconnectcount++ > ReconnectPause) {
				Reconnectcount = 0;
				LogSystem.e("RESIV", "reconnect ReConnectFlag="
						+ fullIndData.ReConnectFlag);
				fullIndData.ReConnectFlag = false;

				setupListen();
			}
		}
	}

	/**
	 * Accepts only non-empty strings whose bytes all lie between 0x30 and 0x39, the ASCII digits.
	 * "12" passes, while "", "-1" and " 5" fail. loadPreferences relies on this so that
	 * Integer.parseInt never sees a sign or letters.
	 */
	private boolean IntStringCorrectCheck(String Val) {
		byte _arrChar[];
		int tLen;

		tLen = Val.length();
		if (tLen == 0)
			return false;
		else {
			_arrChar = Val.getBytes();
			for (int i = 0; i < tLen; i++)
				if ((_arrChar[i] <= 0x2f) || (_arrChar[i] >= 0x3a))
					return false;
		}
		return true;

	}

	private void IndConnect() {
		boolean con;

		// The dialog text is refreshed on every tick, whether or not new data came in.
		con = connect_dialog_text();

		// IndFlag is set when data has arrived since the last tick. It is consumed here and
		// restarts the silence counter.
		if (fullIndData.IndFlag) {
			InputTimeTic = 0;
			fullIndData.IndFlag = false;
			// BipConnect is true while the link is considered down. The first data after that
			// plays the connect sound once, restores the device name and clears the flag; the
			// timeout branch sets it again.
			if (BipConnect) {
				BipConnect = false;
				if (onLine != null)
					onLine.start(); // Включить
				SetContextName();

				UpdateFlag = true;
			}

			if (con)
				connectItem.setIcon(res.getDrawable(R.drawable.connect_server));
			else
				connectItem.setIcon(res.getDrawable(R.drawable.not_connect_server));

			fullIndData.ConnectFlag = true;
			// NewMenuConnect marks a device just chosen in a scan screen. Its address, name, pin
			// and type are saved only after it has really answered.
			if (fullIndData.NewMenuConnect) {
				fullIndData.NewMenuConnect = false;

				savePreferences(fullIndData.DeviceAddress,
						fullIndData.DeviceName, fullIndData.BlueToothPin,
						fullIndData.DeviceBLE);
				Log.d(TAG_BLUETOOTH, "SaveParam");
			}
		} else {

			// Silence timeout: the counter rises by one per 500 ms tick without data and fires
			// when it exceeds 7. Starting from 0, the ninth silent tick, about 4.5 s, triggers it.
			if (InputTimeTic > TIC_TIME_OUT_RECONNECT) // таймаут приема
			{
				InputTimeTic = 0;
				Log.e("RESIV", "TimeOut FullIndData.ReConnectFlag="
						+ fullIndData.ReConnectFlag);

				connectItem.setIcon(res.getDrawable(R.drawable.not_connect_server));

				// Loss handling runs once per outage. It plays the offline sound, marks the link
				// down and asks CheckReConnect to restart the listener.
				if (!BipConnect) {
					if (offLine != null)
						offLine.start();
					BipConnect = true;

					fullIndData.ConnectFlag = false;
					fullIndData.ReConnectFlag = true;
					group.setText("Подключение");
				}
			} else
				InputTimeTic++;
		}
	}

	public void SetContextName() {
		// Default context line: device name with its version, e.g. "Panel (V6)". Vers is -1 until
		// the device reports.
		SetContex(fullIndData.DeviceName + " (V" + fullIndData.Vers + ")", res.getColor(R.color.GRAY));
	}

	// Отработка тактик взятия
	private void IndTactics() {
		// On true ticks, any partition loop with tactic 3 or 4 sets its flag and shows a red
		// warning, with an optional beep. On the next tick, the device name is restored and the
		// flags are cleared. The warning keeps blinking while the tactic persists and stops one
		// tick after it ends.
		if (TimeFlag) {
			for (int i = 0; i < fullIndData.PartitionShSize; i++) {
				IndState FilledShState = fullIndData.GetPartitionShState(i);
				int tactic = FilledShState.Tactics;
				if (tactic == FulShIndData.VzAndGoTactics) {
					VzAndGoFlag = true;
				}
				if (tactic == FulShIndData.WiteAndVzTactics) {
					WiteAndVzFlag = true;
				}
			}

			if (VzAndGoFlag) {
				SetContex("Взятие после выхода", res.getColor(R.color.RED));
				if (mySharedPreferences.getBoolean("VzAndGoSound", false))
					bip.start();
			}

			if (WiteAndVzFlag) {
				SetContex("Взятие c задержкой", res.getColor(R.color.RED));
				if (mySharedPreferences.getBoolean("VzAndGoSound", false))
					bip.start();
			}
		} else {
			// Возвращаем контекст на имя устройства

			if (VzAndGoFlag) {
				SetContextName();
				VzAndGoFlag = false;
			}
			if (WiteAndVzFlag) {
				SetContextName();
				WiteAndVzFlag = false;
			}
		}
	}

	/**
	 * Сообщение и сохранение настроек после смены пароля
	 */
	private void ChangePSW() {
		// fNewPSW is set once the device has accepted a new password. It is consumed here, and the
		// connection settings are saved with the current pin.
		if (fullIndData.fNewPSW) {
			fullIndData.fNewPSW = false;
			SetContex("Пароль сменен", res.getColor(R.color.GRAY));
			savePreferences(fullIndData.DeviceAddress, fullIndData.DeviceName,
					fullIndData.BlueToothPin, fullIndData.DeviceBLE);
		}
	}

	private void IndContext() {
		// Если необходимо вывести сообщение
		if (fullIndData.CurrentState != 0x0) {
			// CurrentState 1 means an operation finished. The message is shown and ClearFlag = 10
			// starts a countdown. Ten later idle ticks (5 s) later, SetContextName restores the
			// device name.
			if (fullIndData.CurrentState == FulShIndData.OperationFinal) {
				SetContex("Операция завершена", res.getColor(R.color.GRAY));
				fullIndData.CurrentState = 0x0;
				ClearFlag = 10;
			}
		} else {
			// Отсчет до возврата имени устройства
			if (ClearFlag != 0) {
				ClearFlag--;
				if (ClearFlag == 0)
					SetContextName();
			}
		}
	}

	private void CalcTrevState() {
		// Собираем состояние тревоги по разделам
		for (int i = 0; i < fullIndData.PartitionShSize; i++) {
			// Adds the 1-based number of each partition loop whose LogicState is 3 into
			// trevState's code, via IndTrev, so the first loop counts too.
			if (fullIndData.GetPartitionShState(i).LogicState == FulShIndData.Trv)
				IndTrev(i + 1);
		}
	}

	private void TrevIndClear() {

		// The alarm sound starts only when this tick's code differs from the last one, so a new
		// alarm is sounded and a steady one is not restarted. For example, alarms on loops 1 and 4
		// give 135 and alarms on loops 2 and 3 give 265, which differs and sounds again.
		// NoAlarmFlag suppresses the sound.
		if (trevState != 0) {

			if ((newTrevState != trevState)) {
				// Если звук тревоги не заткнут включаем его

				if (!NoAlarmFlag)
					StartAlarmSound();
			}
			newTrevState = trevState;
		} else {

			newTrevState = 0;
		}
		// Reset so the next tick's CalcTrevState starts from zero.
		trevState = 0;
	}

	private void IndTrev(int TrevPartNum) {
		// Loop numbers come in ascending order and stay below 131, so two different sets of up to
		// seven loops never share a code.
		trevState = trevState * 131 + TrevPartNum;
	}

	public void PauseAlarmSound() {
		if (alarmSound != null)
			if (alarmSound.isPlaying())
				alarmSound.pause();
	}

	private void StopAlarmSound() {
		StopAlarmSoundFlag = true;
		if (alarmSound != null)
			alarmSound.stop();
	}

	private void StartAlarmSound() {
		// AlarmSound preference is read on every start, so muting in settings takes effect at the
		// next alarm.
		alarmSoundFlag = mySharedPreferences.getBoolean("AlarmSound", false);
		if (alarmSoundFlag)
			if (alarmSound != null)
				if (!alarmSound.isPlaying())
					alarmSound.start();
	}

	private void InitAlarmSound() {
		StopAlarmSoundFlag = false;
		// Created once. The completion listener restarts playback until StopAlarmSound sets
		// StopAlarmSoundFlag, giving a looping alarm. PauseAlarmSound only pauses, so the loop can
		// resume.
		if (alarmSound == null) {

			alarmSound = MediaPlayer.create(getApplicationContext(),
					R.raw.alarm);
			alarmSound.setOnCompletionListener(new OnCompletionListener() {
				// Повтор звука тревоги
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (!StopAlarmSoundFlag) {

						mp.start();
					}
				}
			});
		}
	}

	private SharedPreferences mySharedPreferences;

	private void initialiseTabHost(Bundle args) {

		// Registers the three tabs, shows "Tab1", and only then attaches the listener, so the
		// initial selection is applied directly and not through a change event. Every tab gets the
		// same args bundle.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		// Добавить вкладку разделов
		MainActivity.addTab(this, mTabHost,
				this.mTabHost.newTabSpec("Tab1").setIndicator("РАЗДЕЛЫ"),
				(tabInfo = new TabInfo("Tab1", Partition_Tab.class, args)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		// Добавить вкладку зон
		MainActivity.addTab(this, mTabHost,
				this.mTabHost.newTabSpec("Tab2").setIndicator("ЗОНЫ"),
				(tabInfo = new TabInfo("Tab2", Zone.class, args)));
		// добав. вкл. в mapTabInfo
		mapTabInfo.put(tabInfo.tag, tabInfo);
		MainActivity.addTab(this, mTabHost,
				this.mTabHost.newTabSpec("Tab3").setIndicator("ВЫХОДЫ"),
				(tabInfo = new TabInfo("Tab3", Key.class, args)));
		mapTabInfo.put(tabInfo.tag, tabInfo);

		onTabChanged("Tab1");
		mTabHost.setOnTabChangedListener(this);

	}

	/**
	 * TabHost needs some content view per tab, so a dummy from TabFactory is supplied, and the
	 * real fragment goes into realtabcontent. A fragment that survived recreation under the same
	 * tag is stored in tabInfo and detached. That way only the tab chosen in onTabChanged is
	 * attached.
	 */
	private static void addTab(MainActivity activity, TabHost tabHost,
			TabSpec tabSpec, TabInfo tabInfo) {
		// Присоединяем фрагменты к вкладкам
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();
		// Ищем существующий фрагмент по тегу и отсоединяем его
		tabInfo.fragment = activity.getSupportFragmentManager()
				.findFragmentByTag(tag);
		// executePendingTransactions applies the detach at once, before the tab is added and
		// possibly selected.
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager()
					.beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tag) {
		// Swaps fragments when the tab really changes: it detaches the old one and then attaches
		// the new one, creating it by class name on first use. Selecting the current tab again
		// does nothing.
		TabInfo newTab = this.mapTabInfo.get(tag);
		if (mLastTab != newTab) {
			FragmentTransaction ft = this.getSupportFragmentManager()
					.beginTransaction();
			if (mLastTab != null) {
				if (mLastTab.fragment != null) {
					ft.detach(mLastTab.fragment);
				}
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(this,
							newTab.clss.getName(), newTab.args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}
			mLastTab = newTab;
			ft.commit();
			// Runs the transaction immediately so the new fragment's views exist when this
			// returns.
			this.getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Holds one tab's tag, fragment class, args and the fragment once created. The fragment stays
	 * null until first shown or found by tag.
	 */
	private class TabInfo {
		private Class clss;
		private Bundle args;
		private Fragment fragment;
		private String tag;

		TabInfo(String tag, Class clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}
	}

	class TabFactory implements TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// Empty zero-size view, because the visible content is the fragment in realtabcontent.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	public Toolbar getToolBar() {
		return (Toolbar) findViewById(R.id.toolbar);
	}

	private void releaseMP() {
		// Each player is released and nulled separately, so a failure on one still lets the others
		// be released.
		if (bip != null) {
			try {
				bip.release();
				bip = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (onLine != null) {
			try {
				onLine.release();
				onLine = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (offLine != null) {
			try {
				offLine.release();
				offLine = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (alarmSound != null) {
			try {
				alarmSound.release();
				alarmSound = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * инициализация активити
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Start-up order: layout and toolbar, then shared data registration and the permission
		// check. Tabs, sounds, buttons and the Timer follow, then the Bluetooth adapter and the
		// notification. The transport starts only if permissions were already granted; otherwise
		// onRequestPermissionsResult starts it.
		super.onCreate(savedInstanceState);

		// настраиваем системный журнал
		LogSystem.setDebugLogging(true);

		res = getResources();
		setContentView(R.layout.main);
		Toolbar myToolbar = getToolBar();
		setSupportActionBar(myToolbar);

		((MyApplication) this.getApplication())
				.SetGlobalData(this.fullIndData);

		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The result is kept until the end so the UI is fully built before prepareInit, which
		// touches views through setupListen.
		boolean requestPermissions = checkAndRequestPermission();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		tablet = true;

		if (mySharedPreferences.getBoolean("ScreenOrientation", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Выключаем блокирование клавиатуры
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Turns off the lock screen while the app runs; onDestroy turns it back on.
		keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();

		// The BLE password is taken from preferences, with a default when nothing has been saved
		// yet.
		fullIndData.DevicePSW = mySharedPreferences.getString("BlePsw", "1234");

		// Инициализация переключения фрагментов
		this.initialiseTabHost(savedInstanceState);

		// Инициализация звука тревоги
		InitAlarmSound();

		// Инициализация переключения BIP
		bip = MediaPlayer.create(getApplicationContext(), R.raw.beep);

		onLine = MediaPlayer.create(getApplicationContext(), R.raw.connect);
		offLine = MediaPlayer.create(getApplicationContext(), R.raw.off_line);

		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Plays the start-up beep once.
		bip.start();

		SN = (Button) findViewById(R.id.SN);
		VZ = (Button) findViewById(R.id.VZ);
		ConText = (TextView) findViewById(R.id.textContext);
		group = (TextView) findViewById(R.id.editGroup);
		group.setText("");

		SN.setOnClickListener(this);
		VZ.setOnClickListener(this);

		// removeCallbacks before posting keeps a single Timer chain running.
		timeHandler.removeCallbacks(Timer);
		timeHandler.postDelayed(Timer, 500);

		/* init BT */
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		bluetooth_enable = bluetooth.isEnabled();

		// Kept as a member because onStart and onRequestPermissionsResult bind the classic service
		// with this intent.
		intent = new Intent(this, BluetoothService.class);

		ShowNotification();

		if (requestPermissions)
			prepareInit();

	}

	private void prepareInit() {
		// Runs once: a non-null sConn means the connection and service were already set up.
		if (sConn != null)
			return;

		sConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Log.d("BluetoothService", "MainActivity onServiceConnected");

				transportService = ((BluetoothService.MyBinder) binder)
						.getService();
				// The service is given the activity's shared data before connectBC02, so incoming
				// status lands where the Timer reads it.
				transportService.FullIndData = fullIndData;

				transportService.connectBC02();

				bound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d("BluetoothService", "MainActivity onServiceDisconnected");
				bound = false;
			}
		};

		Intent startServiceIntent = new Intent(MainActivity.this,
				BluetoothService.class);
		// startService keeps the service alive independently of the bindings that onStop and
		// onStart drop and remake.
		startService(startServiceIntent);

		setupListen();

	}

	/**
	 * биндим сервис при запуске
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Binding flag 0 does not create the service; prepareInit has already started it with
		// startService.
		if (sConn != null)
			bindService(intent, sConn, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A device picked in a scan but not yet confirmed must not be overwritten by the saved
		// one.
		if (!fullIndData.NewMenuConnect) {
			loadPreferences();
		}
	}

	/**
	 * при остановке
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// BLE is dropped whenever the activity is hidden. The classic service keeps running and is
		// only unbound.
		StopBleService();

		if (!bound)
			return;
		if (sConn != null)
			unbindService(sConn);
		bound = false;
	}

	// Назад: снимаем выбор и приостанавливаем звук тревоги
	@Override
	public void onBackPressed() {

		// Back does not call super, so it never closes the screen. It clears selections, drops any
		// pending command and pauses the alarm. The pause is repeated after 500 ms to catch a
		// restart by the completion listener.
		UnSelectAll();

		fullIndData.MakeFlag = 0;

		PauseAlarmSound();
		try {
			Thread.sleep(500);

		} catch (InterruptedException e) {
			Log.d(TAG_BLUETOOTH, "Exeption " + e.getMessage());

		}
		PauseAlarmSound();
	}

	void Exit() {
		StopBleService();
		StopAlarmSound();

		// Stops Timer rescheduling. Unlike Back, StopAlarmSound ends the alarm loop for good.
		initTime = false;
		try {
			Thread.sleep(500);

		} catch (InterruptedException e) {
			Log.d(TAG_BLUETOOTH, "Exeption " + e.getMessage());
		}
		Log.d(TAG_BLUETOOTH, "onBackPressed()");
		if (transportService != null) {
			transportService.disconnectBC02();
		}

		// When bound, the service is also stopped; it was started with startService, so unbinding
		// alone would leave it running.
		if (bound) {
			this.transportService.disconnectBC02();
			stopService(new Intent(this, BluetoothService.class));
		}

		// Bluetooth is switched off on exit unless the setting disables it, which is the default
		// behaviour. From API 31 this needs BLUETOOTH_CONNECT, and without it the adapter is left
		// on.
		boolean bluetoothClose = mySharedPreferences.getBoolean("BluetoothClose", true);
		if (bluetoothClose) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
					bluetooth.disable();
				}
			} else bluetooth.disable();

			Log.d(TAG_BLUETOOTH, "bluetooth.disable()");
		}
		// finish() returns at once, so the notification is still cancelled on the following line;
		// onDestroy cancels it again.
		finish();
		CancelNotification();
	}

	/**
	 * уничтожение активити
	 */
	@Override
	public void onDestroy() {
		// Cleans up even when the activity is destroyed without Exit: it cancels the notification,
		// stops the Timer, turns the lock screen back on, disconnects and stops the classic
		// service, unbinds BLE and releases all media players.
		Log.d(TAG_BLUETOOTH, "onDestroy()");

		super.onDestroy();
		CancelNotification();
		initTime = false;
		timeHandler.removeCallbacks(Timer);
		keyguardLock.reenableKeyguard();

		if (transportService != null)
			transportService.disconnectBC02();

		if (bound) {
			this.transportService.disconnectBC02();
			stopService(new Intent(this, BluetoothService.class));
		}

		StopBleService();

		releaseMP();
	}

	private ServiceConnection sConn;

	private KeyguardManager.KeyguardLock keyguardLock;

	private Intent intent;

	private MenuItem connectItem;

	private BluetoothAdapter bluetooth;

	/* ---------- methods ---------- */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so IndConnect can switch the connect icon. It is null until the menu is created.
		connectItem = menu.findItem(R.id.action_connect);
		return true;
	}

	/**
	 * Вывод сообщения в строку подключения
	 *
	 * @param Text  текст
	 * @param color цвет
	 */
	public void SetContex(String Text, int color) {
		// Writes to the single status line shared by connection, operation and tactic messages;
		// the latest writer wins.
		group.setTextColor(color);

		group.setText(Text);
	}

	private boolean KeySelectCheck() {
		// True when at least one of the first PowerKeyAmount outputs is selected.
		for (int i = 0; i < fullIndData.PowerKeyAmount; i++) {
			if (fullIndData.OutKeyState[i].Select) {
				return true;
			}
		}
		return false;
	}

	private boolean KeyOffSelect() {
		for (int i = 0; i < fullIndData.PowerKeyAmount; i++) {
			// Prepares a switch-on request: outputs with KeyState 0 or 2 are deselected, so only
			// outputs in another state stay selected. It then reports whether any remain.
			if ((fullIndData.OutKeyState[i].KeyState == 0)
					|| (fullIndData.OutKeyState[i].KeyState == 2)) {
				// Снимаем выбор с выходов, которые нельзя включить
				fullIndData.OutKeyState[i].Select = false;
			}
		}

		return KeySelectCheck();
	}

	private boolean KeyOnSelect() {
		for (int i = 0; i < fullIndData.PowerKeyAmount; i++) {
			// Prepares a switch-off request in the same way, keeping only outputs whose KeyState
			// is neither 0 nor 1.
			if ((fullIndData.OutKeyState[i].KeyState == 0)
					|| (fullIndData.OutKeyState[i].KeyState == 1)) {
				// Снимаем выбор с выходов, которые нельзя выключить
				fullIndData.OutKeyState[i].Select = false;
			}
		}

		return KeySelectCheck();
	}

	private void OnKeyProcess() {
		// MakeFlag 6 sends the output request for both switch-on and switch-off. The direction
		// follows from which outputs are left selected.
		if (KeyOffSelect()) {
			fullIndData.MakeFlag = FulShIndData.fKEY;
			SetContex("Включить выходы", res.getColor(R.color.GRAY));
		} else {
			showDialog(IDM_KEY_NO_SELECT);
		}
	}

	private void OffKeyProcess() {
		if (KeyOnSelect()) {
			fullIndData.MakeFlag = FulShIndData.fKEY;
			SetContex("Выключить выходы", res.getColor(R.color.GRAY));
		} else {
			showDialog(IDM_KEY_NO_SELECT);
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons do nothing while disconnected. On the loop tabs an empty selection is replaced
		// by SelectAll before the state check. On the outputs tab VZ switches outputs on and SN
		// switches them off.
		if (fullIndData.ConnectFlag)
			// Кнопки взятия снятия работают в разных режимах
			if (v == VZ) {
				switch (tabMode) {
					case 0:
					// Modes 0 and 1 share the loop handling; the chosen list comes from
					// CheckCurrentStatePartition inside the checks.
					case 1:
						// Закладка разделы
						// Проверяем выбрана ли хоть одна зона
						if (CheckSelect()) {
							// Есть зона проверяем чистая ли она

							if (CheckVZ())
								showDialog(IDD_VZ);
							else
								showDialog(IDM_CHECK_VZ);
						} else {
							// Ничего не выбрано - выбираем все
							SelectAll();
							// After SelectAll, CheckVZ sees the new selection. If every selectable
							// loop is already in the target state, the confirmation dialog is
							// shown.
							if (CheckVZ())
								showDialog(IDD_VZ);
							else
								showDialog(IDM_CHECK_VZ);
						}
						break;
					default:
						// Закладка выходы
						OnKeyProcess();
						break;
				}

			} else if (v == SN) {
				switch (tabMode) {
					case 0:
					case 1:
						// Закладка разделы
						if (CheckSelect()) {
							// Есть зона проверяем чистая ли она

							if (CheckSN()) {
								showDialog(IDD_SN);
							} else
								showDialog(IDM_CHECK_SN);
						} else {
							// Ничего не выбрано - выбираем все
							SelectAll();
							if (CheckSN()) {
								showDialog(IDD_SN);
							} else
								showDialog(IDM_CHECK_SN);
						}
						break;
					default:

						// Закладка выходы
						OffKeyProcess();
						break;
				}

			} else if (v == CLR) // Сброс
			{
				// Paints all 16 Sh buttons dark gray.
				for (int i = 0; i < 16; i++) {
					Sh[i].setBackgroundColor(res.getColor(
							R.color.DarkGray));
				}
			}

	}

	public void setupListen() {
		Log.d(TAG_BLUETOOTH, "setupListen()");

		// Re-reads the default adapter each time, because this also runs on reconnect requests
		// from CheckReConnect.
		bluetooth = BluetoothAdapter.getDefaultAdapter();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		// On API 31+ the method returns before this point without BLUETOOTH_CONNECT, so no connect
		// attempt is made.
		bluetooth.enable();

		// A device chosen in a scan, and not yet confirmed, keeps its settings and is not replaced
		// by saved ones.
		if (!fullIndData.NewMenuConnect)
			loadPreferences();

		try {
			// Blocks the UI thread for 1 s, giving the adapter time to come up before connecting.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.d(TAG_BLUETOOTH, "Exeption " + e.getMessage());

		}
		Log.d(TAG_BLUETOOTH, "Включаем блютуз");

		// Request code 0 is used as an internal "connect now" signal handled in onActivityResult,
		// not as a real activity result.
		onActivityResult(0, 0, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Connects with the transport that matches the stored device type. Classic needs the
		// service to be bound already; BLE binds its own service.
		if (requestCode == 0) {

			Log.d(TAG_BLUETOOTH, "Установка соединения");
			fullIndData.ClearAllPartitionSh();
			if (!fullIndData.DeviceBLE) {
				if (bound)
					transportService.connectBC02();
			} else {
				StartBleService();
			}
		}

		if (requestCode == IDM_PARTITION) {
			// A new partition number clears selections only when it differs. It is stored as a
			// byte, so values above 127 wrap, and it is saved to preferences.
			if (resultCode == RESULT_OK) {
				partition = data.getIntExtra("Partition", 0);
				if (fullIndData.MyGroup != (byte) partition)
					UnSelectAll();
				fullIndData.MyGroup = (byte) partition;
				group.setText("Группа=" + partition);
				fullIndData.ChangeGrpupFlag = true;
				fullIndData.ClearAllPartitionSh();
				savePartition(partition);
				NoAlarmFlag = false;
			}

		}

		// On OK the chosen classic device replaces the current one; the name comes from DeviceName
		// or else BtmDeviceName, and the pin only if one was given. The device type is forced to
		// classic. On cancel the previous device is reconnected. In both cases ScanFlag is
		// cleared.
		if (requestCode == IDM_SCAN) {
			if (resultCode == RESULT_OK) {
				fullIndData.Vers = -1;
				fullIndData.DeviceAddress = data.getStringExtra("BtmDevice");
				if (data.getStringExtra("DeviceName") != null)
					fullIndData.DeviceName = data.getStringExtra("DeviceName");
				else
					fullIndData.DeviceName = data.getStringExtra("BtmDeviceName");

				if (data.getStringExtra("Pin") != null)
					fullIndData.BlueToothPin = data.getStringExtra("Pin");

				Log.d(TAG_BLUETOOTH, "Записываю выбранные значения ");
				// Set so the choice is saved only after the device answers (IndConnect) and is not
				// overwritten by loadPreferences meanwhile.
				fullIndData.NewMenuConnect = true;

				SetContex(res.getString(R.string.begin_connect), res.getColor(R.color.GRAY));

				fullIndData.DeviceBLE = false;
				if (bound)
					transportService.connectBC02();
			} else {
				SetContex(res.getString(R.string.begin_connect), res.getColor(R.color.GRAY));

				if (bound)
					transportService.connectBC02();
				Log.d(TAG_BLUETOOTH, "Connect.ClientStart()");
			}
			fullIndData.ScanFlag = false;
		}

		// BLE counterpart: same field handling, then it reloads the BLE password and binds the BLE
		// service. Cancelling leaves the device unconnected because StopBleService already ran.
		if (requestCode == IDM_LE_SCAN) {
			if (resultCode == RESULT_OK) {
				fullIndData.Vers = -1;
				fullIndData.DeviceAddress = data.getStringExtra("BtmDevice");
				if (data.getStringExtra("DeviceName") != null)
					fullIndData.DeviceName = data.getStringExtra("DeviceName");
				else
					fullIndData.DeviceName = data.getStringExtra("BtmDeviceName");

				if (data.getStringExtra("Pin") != null)
					fullIndData.BlueToothPin = data.getStringExtra("Pin");

				Log.d(TAG_BLUETOOTH, "Записываю выбранные значения ");
				fullIndData.NewMenuConnect = true;

				SetContex(res.getString(R.string.begin_connect), res.getColor(R.color.GRAY));

				mDeviceAddress = data.getStringExtra("BtmDevice");
				fullIndData.DevicePSW = mySharedPreferences.getString("BlePsw", "1234");
				fullIndData.BlueToothPin = fullIndData.DevicePSW;

				fullIndData.DeviceBLE = true;
				StartBleService();
			}
			fullIndData.ScanFlag = false;
		}


	}

	/**
	 * Считываем данные ранние сохраненные
	 */
	public void loadPreferences() {
		// Loads the last device's address, name, pin and type, plus the group number. Missing keys
		// get defaults. A stored group that is not all digits becomes 0, and a valid number is
		// narrowed to a byte, so "300" gives 44.
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Считываем Последний адрес
		String lastAddress = mySharedPreferences.getString("macaddress",
				"20:13:03:04:14:61");
		// Считываем последнее имя БТМ
		String bluetoothName = mySharedPreferences.getString("bluetoothname",
				"неизвестно");

		// Обновляем главное окно
		fullIndData.DeviceAddress = lastAddress;
		fullIndData.DeviceName = bluetoothName;

		fullIndData.BlueToothPin = mySharedPreferences.getString("bluetoothpin",
				"12345");

		fullIndData.DeviceBLE = mySharedPreferences.getBoolean("DeviceBle",
				false);

		String GName = mySharedPreferences.getString("group", "0");
		int CurrentGroupNum = 0;

		if (IntStringCorrectCheck(GName)) {
			CurrentGroupNum = Integer.parseInt(GName);

		}

		fullIndData.MyGroup = (byte) CurrentGroupNum;

	}

	/**
	 * Сохраняем номер последней группы
	 *
	 * @param name - номер группы
	 */
	public void savePartition(int name) {
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// commit() writes synchronously, so the value is on disk before the method returns.
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putString("group", Integer.toString(name));
		editor.commit();
	}

	/**
	 * Пишем предпочтения по подключению
	 *
	 * @param macadd    - мак-адресс
	 * @param name      - имя
	 * @param blepin    - пин-код
	 * @param DeviceBLE - признак BLE устройства
	 */
	public void savePreferences(String macadd, String name, String blepin,
			boolean DeviceBLE) {
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Сохраняем
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putString("macaddress", macadd);
		editor.putString("bluetoothname", name);
		editor.putString("bluetoothpin", blepin);
		// The pin is also stored as BlePsw; after a BLE pick the pin is the BLE password that it
		// connected with, so BlePsw keeps it.
		editor.putString("BlePsw", blepin);
		editor.putBoolean("DeviceBle", DeviceBLE);

		editor.commit();
	}

	private int ByteToInt(byte v) {
		int i;
		i = v;
		if ((i & 0x80) != 0)
			i = (i & 0x7f) | 0x80;
		return i;
	}

}
