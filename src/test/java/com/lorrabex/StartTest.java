/*
 * Checks the app's start: the main screen's toolbar, tabs and buttons, the bound transport service
 * and the notification once connected, and the permission request when nothing is granted. The
 * second test calls onRequestPermissionsResult directly, so the results passed in decide whether a
 * service is started and bound.
 */
package com.lorrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.widget.TabHost;

import com.lorrabex.start.AppStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsMainScreenBindsTransportAndPostsNotification() {
        startConnected();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Seven menu items; VZ and SN read "Взять" and "Снять" on the first tab, and VZ reads
        // "ВКЛ" on the outputs tab.
        assertEquals(7, toolbar.getMenu().size());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_connect).getIcon());
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals("Tab1", tabs.getCurrentTabTag());
        assertEquals("Взять", activity.VZ.getText().toString());
        assertEquals("Снять", activity.SN.getText().toString());
        tab(2);
        assertEquals("Tab3", tabs.getCurrentTabTag());
        assertEquals("ВКЛ", activity.VZ.getText().toString());
        // A beep is played during start.
        assertTrue(played(R.raw.beep));
        // Exactly one service connection is bound after start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_ID);
        // FLAG_NO_CLEAR keeps the notification from being cleared by the user.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals("Пульт (V12)", status());
    }

    @Test
    public void permissionsAskedThenRefusedOrGrantedOnce() {
        // No Panel and no grants, so the app has to ask before it starts any service.
        AppStart.host(null, false);
        activity = AppStart.startApp().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Three permissions are asked for, the notification permission last.
        assertEquals(3, request.requestedPermissions.length);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[2]);
        assertNull(shadowOf(activity).getNextStartedService());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A full refusal shows this toast and still starts no service.
        assertEquals("Необходимо предоставить разрешения в настройках ОС Android для приложения",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Granting in the shadow as well makes the app's own permission checks agree with the
        // result array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertNotNull(shadowOf(activity).getNextStartedService());
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // A second granted result adds no binding, so the count stays the same.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
