/*
 * Drives the main screen's three tabs (groups, zones, outputs) against a Panel reached over the
 * link, checking both what the activity shows and what the Panel ends up holding. Each test starts
 * connected through the shared base class. It then clicks grid buttons and the VZ and SN buttons
 * and answers the dialogs that follow. Finally it advances time with run so the exchange with the
 * Panel completes before anything is checked. Zone, output and password state crosses between the
 * activity's fullIndData and the Panel's arrays, so a check is only meaningful after a wait long
 * enough for a reply round.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.lorrabex.stubs.Panel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The tabs and the commands, against the panel stand-in. */
public class CommandsTest extends AppTestBase {

    /**
     * Enters a code in the open dialog's field and closes the dialog with the given AlertDialog
     * button constant.
     */
    private void code(String pin, int button) {
        type(R.id.editText1, pin);
        press(button);
    }

    @Test
    public void choosingAPartitionShowsItsZones() {
        startConnected();
        // The bracketed entry is the current group, and the trailing empty string is a grid button
        // with no text.
        assertEquals("[<1>, 2, все, ]", gridTexts());
        grid("2").performClick();
        // Waits 600 ms so the selection reaches fullIndData and the grid is redrawn before it is
        // read.
        run(600);
        assertEquals("Группа=1", status());
        // Button "2" maps to MyGroup 1, so the group index is zero-based while the labels start at
        // 1.
        assertEquals(1, activity.fullIndData.MyGroup);
        assertEquals("[1, <2>, все, ]", gridTexts());
        tab(1);
        // The second partition holds zones 4..7, so the zone list shrinks to four and starts at
        // full zone 4; "все" then brings back all eight.
        assertEquals(4, activity.fullIndData.PartitionShSize);
        assertEquals(4, activity.fullIndData.GetPartitionShState(0).FullShNumber);

        tab(0);
        grid("все").performClick();
        run(600);
        assertEquals(8, activity.fullIndData.PartitionShSize);
    }

    @Test
    public void tappingZonesSelectsThem() {
        startConnected();
        tab(1);
        grid("O2").performClick();
        // With the first partition current, partition index 1 and full index 1 are the same zone,
        // so one click sets both flags.
        assertTrue(activity.fullIndData.GetPartitionShState(1).Select);
        assertTrue(activity.fullIndData.GetFullShState(1).Select);
        grid("O2").performClick();
        assertFalse(activity.fullIndData.GetPartitionShState(1).Select);
    }

    @Test
    public void armSelectedZones() {
        startConnected();
        tab(1);
        grid("O1").performClick();
        grid("O2").performClick();
        // VZ asks for the identification code before any arm command is queued.
        activity.VZ.performClick();
        assertEquals("Введите код идентификации для взятия под охрану", dialogMessage());
        code("1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Взятие", status());
        // Two seconds cover the Panel applying the command and reporting the new zone states back.
        run(2000);
        assertEquals(Panel.ARMED, panel.zoneLogic[0]);
        assertEquals(Panel.ARMED, panel.zoneLogic[1]);
        // Only the selected zones O1 and O2 change, and O3 stays disarmed.
        assertEquals(Panel.DISARMED, panel.zoneLogic[2]);
        assertEquals("Операция завершена", status());
        // LogicState 2 is the armed value as read back into the partition list.
        assertEquals(2, activity.fullIndData.GetPartitionShState(1).LogicState);
    }

    @Test
    public void disarmRefusesAWrongCodeThenTakesTheRightOne() {
        // Built by hand instead of through startConnected, so zone 1 can be armed before the app
        // first connects.
        panel = com.lorrabex.start.AppStart.demoPanel();
        panel.zoneLogic[0] = Panel.ARMED;
        com.lorrabex.start.AppStart.host(panel, true);
        activity = com.lorrabex.start.AppStart.startApp().get();
        run(3000);
        tab(1);
        // everything selected is disarmed already: the app asks first
        grid("O3").performClick();
        activity.SN.performClick();
        assertEquals("Снять снятое?", dialogMessage());
        // Declining the confirmation sends nothing.
        press(AlertDialog.BUTTON_NEGATIVE);

        grid("O1").performClick();
        activity.SN.performClick();
        assertEquals("Введите код идентификации для снятия с охраны", dialogMessage());
        // The wrong code reaches the Panel, and its refusal comes back as a dialog while zone 1
        // stays armed.
        code("0000", AlertDialog.BUTTON_POSITIVE);
        run(2000);
        assertEquals("Неверный код доступа", dialogMessage());
        assertEquals(Panel.ARMED, panel.zoneLogic[0]);

        activity.SN.performClick();
        code("1234", AlertDialog.BUTTON_POSITIVE);
        run(7000);
        assertEquals(Panel.DISARMED, panel.zoneLogic[0]);
        // After the right code, LogicState 1 in the partition list shows zone 1 disarmed.
        assertEquals(1, activity.fullIndData.GetPartitionShState(0).LogicState);
    }

    @Test
    public void outputsSwitchOnAndOff() {
        startConnected();
        tab(2);
        grid("K1").performClick();
        activity.VZ.performClick();
        // On the outputs tab VZ switches the selected outputs on with no code dialog.
        assertEquals("Включить выходы", status());
        run(2000);
        assertEquals(Panel.ON, panel.outputs[0]);

        // switching off keeps only the selected outputs that are on
        grid("K1").performClick();
        grid("K2").performClick();
        activity.SN.performClick();
        assertFalse(activity.fullIndData.OutKeyState[1].Select);
        run(2000);
        assertEquals(Panel.OFF, panel.outputs[0]);
        // K2 was never switched on, so it reads OFF either way.
        assertEquals(Panel.OFF, panel.outputs[1]);

        grid("K2").performClick();
        activity.SN.performClick();
        // With nothing left selected, the command is refused and MakeFlag stays 0.
        assertEquals("Ключи не выбраны", dialogMessage());
        assertEquals(0, activity.fullIndData.MakeFlag);

        // an output that the panel no longer reports leaves the grid
        panel.outputs[3] = 0;
        run(1000);
        // With outputs[3] zeroed, the fourth button is gone, leaving K1..K3 and the textless
        // button.
        assertEquals("[K1, K2, K3, ]", gridTexts());
    }

    /**
     * Fills the three fields of the password dialog opened from the toolbar menu and confirms it.
     */
    private void changePassword(String old, String first, String repeat) {
        menu(R.id.action_psw);
        type(R.id.OldPsw, old);
        type(R.id.NewPsw, first);
        type(R.id.RepeatPsw, repeat);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void passwordChange() {
        startConnected();
        changePassword("0000", "1111", "1111");
        assertEquals("Текуший пароль не верен", ShadowToast.getTextOfLatestToast());
        changePassword("5678", "1111", "2222");
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        // Both refusals show a toast, and the Panel's password stays 5678 through them.
        assertEquals("5678", panel.password);

        changePassword("5678", "1111", "1111");
        run(2000);
        assertEquals("1111", panel.password);
        assertEquals("Пароль сменен", status());
        // The accepted password is also stored as the bluetoothpin preference.
        assertEquals("1111", PreferenceManager.getDefaultSharedPreferences(activity).getString("bluetoothpin", null));
    }

    @Test
    public void firstZoneAlarmSoundsAndBackPausesIt() {
        // The alarm sound depends on this preference, so it is written before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AlarmSound", true).commit();
        startConnected();
        panel.alarm(0);
        run(2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(R.raw.alarm).getState());
        activity.onBackPressed();
        // Back pauses the alarm player instead of stopping it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, sound(R.raw.alarm).getState());

        panel.alarm(3);
        run(2000);
        // Back pauses the player again, so the later STARTED state shows that it was restarted.
        activity.onBackPressed();
        // zones 1 and 4 calm down as zones 2 and 3 go into alarm: a new alarm, with the same sum
        synchronized (panel) {
            panel.zoneLogic[0] = panel.zoneLogic[3] = Panel.DISARMED;
            panel.alarm(1);
            panel.alarm(2);
        }
        run(2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(R.raw.alarm).getState());
    }

    @Test
    public void tacticWarningsBlink() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("VzAndGoSound", true).commit();
        startConnected();
        // Zone 1 with tactic 3 is in the current first group, and zone 6 with tactic 4 is in the
        // second. Sampling every 250 ms for 3 s therefore catches zone 1's warning alternating
        // with the normal status.
        panel.zoneTactics[0] = 3;
        panel.zoneTactics[5] = 4;
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            run(250);
            shown.add(status());
        }
        assertTrue(shown.toString(), shown.contains("Взятие после выхода"));
        assertTrue(shown.toString(), shown.contains("Пульт (V12)"));
        // Switching to all zones brings zone 6's tactic into view.
        grid("все").performClick();
        shown.clear();
        for (int i = 0; i < 12; i++) {
            run(250);
            shown.add(status());
        }
        assertTrue(shown.toString(), shown.contains("Взятие c задержкой"));

        // destroyed just before a warning tick, with the outputs tab made: nothing of it runs on
        tab(2);
        // Polls in 50 ms steps for at most 2 s until the normal status shows, so the destruction
        // lands just before the next warning tick.
        for (int i = 0; i < 40 && !status().equals("Пульт (V12)"); i++)
            run(50);
        main.pause().stop().destroy();
        run(1000);
        // A zero next-scheduled time means no task is left on the main looper after destruction.
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
