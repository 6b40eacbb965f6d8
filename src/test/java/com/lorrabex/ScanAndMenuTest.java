/*
 * Covers the classic Bluetooth scan screen, device names stored in ConfigDataBase, the menu's
 * connection-state, about and settings items, and exit. openScan launches BluetoothScanActivity
 * from the menu, lets the Panel announce itself twice and keeps the list. backToMain hands the
 * scan's result to the main activity, and the tests then check the link, the preferences and the
 * database rows.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Classic scan, device names, the menu's dialogs, settings and exit. */
public class ScanAndMenuTest extends AppTestBase {
    /**
     * Shared by openScan, backToMain and nameDevice, and set anew by each openScan.
     */
    private Intent scan;
    private ActivityController<BluetoothScanActivity> scanController;
    private ListView list;

    /**
     * Builds the scan activity from the intent the main activity started, so it gets the extras
     * the app passes.
     */
    private void openScan() {
        menu(R.id.action_scan);
        scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothScanActivity.class.getName(), scan.getComponent().getClassName());
        scanController = Robolectric.buildActivity(BluetoothScanActivity.class, scan).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        // The device is announced twice, yet the list is later asserted to hold one row.
        panel.announce(scanController.get(), adapter);
        panel.announce(scanController.get(), adapter);
        run(100);
        list = (ListView) scanController.get().findViewById(R.id.adapter_list);
    }

    private String row(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_headerText))
                .getText().toString();
    }

    private void backToMain(int resultCode) {
        // The result intent is read before the scan screen is destroyed, then delivered with the
        // original request intent.
        Intent result = shadowOf(scanController.get()).getResultIntent();
        scanController.pause().stop().destroy();
        shadowOf(activity).receiveResult(scan, resultCode, result);
    }

    @Test
    public void classicScanPickConnectsAndSavesTheDevice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetoothname", "старый").commit();
        startConnected();
        openScan();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Пульт", row(0));
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(scanController.get()).getResultCode());
        backToMain(Activity.RESULT_OK);
        // Right after the pick, the status shows the begin_connect text.
        assertEquals(activity.getString(R.string.begin_connect), status());
        // the old link is closed but still counted as up until the silence timeout
        run(10000);
        assertEquals("Пульт (V12)", status());
        // The chosen device's name replaces the "старый" saved in the preferences.
        assertEquals("Пульт", PreferenceManager.getDefaultSharedPreferences(activity).getString("bluetoothname", null));
    }

    @Test
    public void backFromScanReconnectsThePreviousDevice() {
        startConnected();
        openScan();
        scanController.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanController.get()).getResultCode());
        // Cancelling returns no BtmDevice extra, yet the main activity reconnects to the address
        // it had.
        assertNull(shadowOf(scanController.get()).getResultIntent().getStringExtra("BtmDevice"));
        backToMain(Activity.RESULT_CANCELED);
        run(10000);
        assertTrue(activity.fullIndData.ConnectFlag);
        assertEquals(panel.address, activity.fullIndData.DeviceAddress);
    }

    private void nameDevice(String name, int button) {
        // Long-clicks the first row to open the naming dialog; a null name leaves the field as it
        // is.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        if (name != null)
            type(R.id.editText1, name);
        press(button);
    }

    private int rows() {
        // Counts the rows for the Panel's address straight from the database, opening and closing
        // its own helper each time.
        ConfigDataBase base = new ConfigDataBase(RuntimeEnvironment.getApplication());
        Cursor cursor = base.getReadableDatabase().query(ConfigDataBase.TABLE_NAME, null,
                ConfigDataBase.DEVICEADDRESS + "=?", new String[] {panel.address}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        base.close();
        return count;
    }

    @Test
    public void deviceNamesAreInsertedUpdatedAndDeleted() {
        startConnected();
        openScan();
        nameDevice("Дом", AlertDialog.BUTTON_POSITIVE);
        // A saved name shows in the row as the name followed by the device name in parentheses.
        assertEquals("Дом (Пульт)", row(0));
        assertEquals(1, rows());
        // a second name in the same open list updates the row that the first one inserted
        nameDevice("Загород", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows());
        scanController.pause().stop().destroy();

        openScan();
        assertEquals("Загород (Пульт)", row(0));
        // the screen left for a while and back
        scanController.pause().stop().restart().resume();
        nameDevice("Дача", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertEquals("Дача (Пульт)", row(0));
        // The negative button deletes the row, and the list falls back to the device's own name.
        nameDevice(null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, rows());
        assertEquals("Пульт", row(0));
    }

    @Test
    public void connectionStateAboutAndSettings() {
        startConnected();
        menu(R.id.action_connect);
        // Waits before reading the dialog so its text reflects the data received.
        run(600);
        String state = ((TextView) dialog().findViewById(R.id.textConnect)).getText().toString();
        assertTrue(state, state.contains("Связь с КОП-есть"));
        assertTrue(state, state.contains("Связь с сервером-есть"));
        assertTrue(state, state.matches("(?s).*канал ethernet/wifi\\s+текущий.*"));
        assertTrue(state, state.contains("csq sim1=17"));
        assertTrue(state, state.contains("аккумулятор-заряжен"));
        press(AlertDialog.BUTTON_POSITIVE);

        menu(R.id.action_about);
        String about = ((TextView) dialog().findViewById(R.id.textConnect)).getText().toString();
        assertTrue(about, about.startsWith("Клавиатура\nВерсия 2.0.4\nДата сборки "));

        menu(R.id.action_connect_setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent carries Tablet=true, and in this configuration Sh8mode is disabled
        // while ScreenOrientation stays enabled.
        assertTrue(settings.getBooleanExtra("Tablet", false));
        ContexManager manager = Robolectric.buildActivity(ContexManager.class, settings).setup().get();
        CheckBoxPreference sh8 = (CheckBoxPreference) manager.findPreference("Sh8mode");
        assertFalse(sh8.isEnabled());
        assertTrue(((CheckBoxPreference) manager.findPreference("ScreenOrientation")).isEnabled());
    }

    @Test
    public void exitStopsTheTransportAndSwitchesBluetoothOff() {
        startConnected();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted on start, and the keyguard lock is disabled while the app
        // runs.
        assertEquals(1, shadowOf(notifications).size());
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        menu(R.id.action_exit);
        assertTrue(activity.isFinishing());
        // With default settings, exit cancels the notification, stops BluetoothService and
        // switches the adapter off.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(BluetoothService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        main.pause().stop().destroy();
        // The keyguard is enabled again once the activity is destroyed.
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void exitKeepsBluetoothOnWhenTheSettingSaysSo() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BluetoothClose", false).commit();
        startConnected();
        menu(R.id.action_exit);
        assertTrue(activity.isFinishing());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
