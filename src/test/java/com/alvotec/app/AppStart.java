package com.alvotec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host would, against the server that server.txt names (start
 * stubs/NotificationServer.java first): mvn -q test -Dtest=AppStart
 * Not a test; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked") Class<? extends Activity> cls =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    ActivityController<? extends Activity> screen =
        Robolectric.buildActivity(cls, launch).create().start().resume();
    System.out.println("page: " + shadowOf(MainActivityTest.webOf(screen.get())).getLastLoadedUrl());

    // The user allows notifications when Android asks, signs in on the site, which sets the
    // session cookie, then leaves the app.
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    String server = MainActivity.readServerAsset(app);
    CookieManager.getInstance().setCookie(server, "hl_session=signed-in");
    screen.pause();

    // JobScheduler runs the poll job; the system's JobParameters is only handed back to it.
    NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();
    job.onStartJob(null);
    long end = System.currentTimeMillis() + 30000;
    while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end) Thread.sleep(50);

    NotificationManager nm = app.getSystemService(NotificationManager.class);
    StatusBarNotification[] posted = shadowOf(nm).getActiveNotifications();
    for (StatusBarNotification s : posted) {
      Notification n = s.getNotification();
      Intent tap = shadowOf(n.contentIntent).getSavedIntent();
      System.out.println("notification " + s.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
          + " | opens " + tap.getData());
    }
    System.out.println("cursor: " + app.getSharedPreferences("alvotec", 0).getInt("last_notif_id", 0));

    if (posted.length == 0) return;
    screen.newIntent(shadowOf(posted[0].getNotification().contentIntent).getSavedIntent()).resume();
    System.out.println("tap opened: " + shadowOf(MainActivityTest.webOf(screen.get())).getLastLoadedUrl());
  }
}
