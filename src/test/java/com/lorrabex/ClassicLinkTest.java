/*
 * Tests the classic Bluetooth link. A connected start shows the panel's status and zones. A
 * dropped link is noticed with the off-line sound, and a restored link reconnects with the connect
 * sound. Destroying BluetoothService clears its connection and cancels its timer.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;

import java.util.TimerTask;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Test;

public class ClassicLinkTest extends AppTestBase {

    @Test
    public void startedAppShowsThePanelsZonesConnected() {
        startConnected();
        assertTrue(activity.fullIndData.ConnectFlag);
        assertEquals("Пульт (V12)", status());
        tab(1);
        // partition 1 holds zones 1 to 4, all disarmed
        assertEquals("[O1, O2, O3, O4]", gridTexts());
        // The panel's password was read into the shared data during the connect.
        assertEquals("5678", activity.fullIndData.DevicePSW);
    }

    @Test
    public void linkLossIsNoticedAndTheLinkComesBack() throws Exception {
        startConnected();
        panel.dropLink();
        // 6000 ms of app time lets the app notice that the link was lost.
        run(6000);
        assertFalse(activity.fullIndData.ConnectFlag);
        assertEquals("Подключение", status());
        assertTrue(played(R.raw.off_line));
        // Putting the connect sound back to PREPARED wipes out its start at the first connect.
        // played then reports only a start made by the reconnect.
        sound(R.raw.connect).setState(ShadowMediaPlayer.State.PREPARED);

        panel.restoreLink(BluetoothAdapter.getDefaultAdapter());
        run(6000);
        assertTrue(activity.fullIndData.ConnectFlag);
        assertEquals("Пульт (V12)", status());
        assertTrue(played(R.raw.connect));
    }

    @Test
    public void destroyedServiceClosesTheLinkAndStopsItsTimer() {
        startConnected();
        // transportService is private, so the test reads it by reflection.
        BluetoothService service = ReflectionHelpers.getField(activity, "transportService");
        service.onDestroy();
        assertNull(service.Connect);
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled.
            // Reaching fail means onDestroy left the timer running.
            service.timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
