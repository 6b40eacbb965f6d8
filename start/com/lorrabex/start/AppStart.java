/*
 * The start: runs the app under Robolectric, its host here, with the panel stand-in as the paired
 * module, and prints what the main screen shows. It does Android's part and no more: the
 * permissions granted as when the user allows them, the app's services handed to its
 * bindService, media info for the sounds, the module bonded and in range.
 * Run with: mvn -q test-compile exec:exec@start
 */
package com.lorrabex.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrabex.BluetoothService;
import com.lorrabex.BtmTransport.BluetoothLeService;
import com.lorrabex.MainActivity;
import com.lorrabex.R;
import com.lorrabex.stubs.Panel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String PANEL_ADDRESS = "00:12:6F:20:11:05";
    /** Every sound the app created, in order. */
    public static final List<ShadowMediaPlayer> sounds = Collections.synchronizedList(new ArrayList<>());

    /** The start's panel: eight zones in two partitions, four outputs, access code 1234. */
    public static Panel demoPanel() {
        return new Panel(PANEL_ADDRESS, "Пульт", 8, 4, "1234", "5678")
                .partition("Офис", 0, 1, 2, 3)
                .partition("Склад", 4, 5, 6, 7);
    }

    /** Android's part, before the app starts; the panel, when given, is the paired module. */
    public static void host(Panel panel, boolean permissionsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (permissionsGranted)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sounds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        handOnService(app, BluetoothService.class,
                Robolectric.buildService(BluetoothService.class).create().get().onBind(null));
        handOnService(app, BluetoothLeService.class,
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
        // Android calls onServiceDisconnected only when a bound service's process dies, not on unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        if (panel == null)
            return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(panel.device(adapter)));
        // the module paired before: the app keeps it in its settings
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("macaddress", panel.address)
                .putString("bluetoothname", panel.name).commit();
        panel.connectClassic(adapter);
        panel.serveBle(adapter);
    }

    private static void handOnService(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    public static ActivityController<MainActivity> startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets the main looper and the link threads run for the given time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The buttons of the current tab's grid, row by row. */
    public static List<Button> gridButtons(MainActivity activity) {
        List<Button> buttons = new ArrayList<>();
        collect(activity.findViewById(R.id.realtabcontent), buttons);
        return buttons;
    }

    private static void collect(View view, List<Button> out) {
        if (view instanceof Button)
            out.add((Button) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static String screen(MainActivity activity) {
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        StringBuilder out = new StringBuilder();
        out.append("Статус: ").append(((TextView) activity.findViewById(R.id.editGroup)).getText()).append('\n');
        out.append("Вкладка: ").append(tabs.getCurrentTabTag()).append('\n');
        out.append("Кнопки: ").append(activity.VZ.getText()).append(" / ").append(activity.SN.getText()).append('\n');
        out.append("Сетка:");
        for (Button button : gridButtons(activity))
            out.append(' ').append(button.getText().length() == 0 ? "·" : button.getText());
        return out.append('\n').toString();
    }

    @Test
    public void start() {
        Panel panel = demoPanel();
        host(panel, true);
        MainActivity activity = startApp().get();
        run(4000);
        System.out.print(screen(activity));
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        for (int tab = 1; tab < 3; tab++) {
            tabs.setCurrentTab(tab);
            run(1000);
            System.out.print(screen(activity));
        }
        panel.stop();
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
