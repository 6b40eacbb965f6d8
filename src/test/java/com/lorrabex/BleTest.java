/*
 * Robolectric tests of the BLE path. Each test stores a BLE password in the default preferences
 * and starts connected over the classic link. It then drops that link, picks the module through
 * BluetoothLeScanActivity and hands the result back to MainActivity. The first test checks that
 * commands travel over BLE and that the link survives a background trip and a second pick. The
 * second test checks that a wrong password leaves the link down and is shown in the connection
 * dialog.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrabex.start.AppStart;
import com.lorrabex.stubs.Panel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** BLE scan and BLE link against the panel stand-in. */
public class BleTest extends AppTestBase {

    /** Opens the BLE scan from the menu, lets the panel be found and picks it. */
    private void scanAndPick() {
        // The menu action only starts the scan activity. getNextStartedActivity captures its
        // intent so the test can build that activity itself.
        menu(R.id.action_le_scan);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothLeScanActivity.class.getName(), scan.getComponent().getClassName());
        ActivityController<BluetoothLeScanActivity> controller =
                Robolectric.buildActivity(BluetoothLeScanActivity.class, scan).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // 200 ms lets the scan report the panel.
        run(200);
        ListView list = (ListView) controller.get().findViewById(R.id.adapter_list);
        // Exactly one row is expected, because repeated reports of one address collapse into a
        // single row.
        assertEquals(1, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_headerText);
        assertEquals("Пульт", name.getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(panel.address, result.getStringExtra("BtmDevice"));
        // Stopping the activity must remove its scan callback, and the next line checks that the
        // scanner has none left.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Delivers the picked device to MainActivity's onActivityResult as the reply to the
        // captured intent.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
    }

    @Test
    public void bleScanPicksTheModuleAndTheLinkCarriesCommands() throws Exception {
        // the module's BLE password, as typed in the settings
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BlePsw", "5678").commit();
        startConnected();
        // The classic link is dropped so that any later connection can only come over BLE.
        panel.dropLink();
        scanAndPick();
        // Right after the pick, the status shows the begin_connect text.
        assertEquals(activity.getString(R.string.begin_connect), status());
        run(3000);
        assertTrue(activity.fullIndData.DeviceBLE);
        assertTrue(activity.fullIndData.ConnectFlag);
        assertEquals("Пульт (V12)", status());
        tab(2);
        // Selects grid item K3 on tab 2 and presses VZ. The panel's outputs[2], the third output,
        // should then be ON.
        grid("K3").performClick();
        activity.VZ.performClick();
        run(2000);
        assertEquals(Panel.ON, panel.outputs[2]);
        assertEquals("Операция завершена", status());
        // A BLE connection also leaves DeviceBle set in the preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("DeviceBle", false));

        // the app goes to the background and back, then the same module is picked again
        main.pause().stop();
        // restart after stop takes the activity through onRestart, onStart and onResume, as on
        // returning from the background.
        main.restart().resume();
        scanAndPick();
        run(3000);
        // A second pick of the same module reaches BLE_STATE 2, against 1 in the wrong-password
        // test.
        assertEquals(2, activity.fullIndData.BLE_STATE);
        assertTrue(activity.fullIndData.ConnectFlag);
        tab(1);
        // Tab 1 lists eight zone buttons here, against four in ClassicLinkTest.
        assertEquals("[O1, O2, O3, O4, O5, O6, O7, O8]", gridTexts());
        assertEquals("5678", PreferenceManager.getDefaultSharedPreferences(activity).getString("BlePsw", null));
    }

    @Test
    public void wrongBlePasswordIsReported() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BlePsw", "0000").commit();
        startConnected();
        panel.dropLink();
        // the app notices the loss first: a frame read just before the drop would count as a link
        run(6000);
        scanAndPick();
        run(3000);
        // BLE_STATE 1 together with ConnectFlag false is the state a rejected password leaves.
        assertEquals(1, activity.fullIndData.BLE_STATE);
        assertFalse(activity.fullIndData.ConnectFlag);
        menu(R.id.action_connect);
        run(600);
        // The connection dialog's text view must begin with the access-code error message.
        TextView text = (TextView) dialog().findViewById(R.id.textConnect);
        assertTrue(text.getText().toString().startsWith("Ошибка кода доступа"));
    }
}
