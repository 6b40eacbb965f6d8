/*
 * Base for Robolectric UI tests of the app. startConnected builds the demo panel, passes it to
 * AppStart.host, starts MainActivity through AppStart and lets 3000 ms of app time run before a
 * test looks at it. The helpers then read the status text, fire toolbar menu items, switch tabs,
 * find grid buttons by label and work on the latest alert dialog. played and sound inspect the
 * media players collected in AppStart.sounds.
 */
package com.lorrabex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrabex.start.AppStart;
import com.lorrabex.stubs.Panel;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as AppStart does, against the panel stand-in, and drives it as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Stays null for a test that never calls startConnected, which is why stopPanel checks it.
     */
    protected Panel panel;
    protected MainActivity activity;
    protected ActivityController<MainActivity> main;

    protected void startConnected() {
        panel = AppStart.demoPanel();
        AppStart.host(panel, true);
        main = AppStart.startApp();
        activity = main.get();
        run(3000);
    }

    @After
    public void stopPanel() {
        if (panel != null)
            panel.stop();
    }

    protected static void run(long millis) {
        AppStart.run(millis);
    }

    protected String status() {
        // The status shown to the user is the text of the editGroup view.
        return ((TextView) activity.findViewById(R.id.editGroup)).getText().toString();
    }

    protected void menu(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Runs the menu item as if the user chose it, with no extra flags.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    protected void tab(int index) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // 600 ms is enough for a fragment's first refresh, which comes 500 ms after creation.
        run(600);
    }

    protected Button grid(String text) {
        for (Button button : AppStart.gridButtons(activity))
            if (button.getText().toString().equals(text))
                return button;
        // The failure message lists what is on screen, to show which labels were there instead.
        throw new AssertionError("no button " + text + " in " + AppStart.screen(activity));
    }

    protected String gridTexts() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Button button : AppStart.gridButtons(activity))
            texts.add(button.getText().toString());
        return texts.toString();
    }

    protected AlertDialog dialog() {
        // Takes the most recently shown dialog. assertNotNull fails the test when no dialog was
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    protected void press(int which) {
        dialog().getButton(which).performClick();
        // 100 ms lets the click's handlers run before the test goes on.
        run(100);
    }

    /** Whether the sound made from the given raw resource has been started. */
    protected static boolean played(int rawId) {
        // The list is read under its own lock, so it is not walked while another holder of that
        // lock changes it.
        synchronized (AppStart.sounds) {
            for (ShadowMediaPlayer sound : AppStart.sounds)
                if (sound.getSourceResId() == rawId && (sound.getState() == ShadowMediaPlayer.State.STARTED
                        || sound.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED))
                    return true;
        }
        return false;
    }

    /**
     * Returns the first player for the resource. If there is none, it throws, and the failure
     * names the id.
     */
    protected static ShadowMediaPlayer sound(int rawId) {
        synchronized (AppStart.sounds) {
            for (ShadowMediaPlayer sound : AppStart.sounds)
                if (sound.getSourceResId() == rawId)
                    return sound;
        }
        throw new AssertionError("no sound " + rawId);
    }
}
