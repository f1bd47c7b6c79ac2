package com.alvotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("alvotec", 0);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /** Each request seen: the path and query, then the Cookie and Authorization headers. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String body = "{}";
    private HttpServer http;

    @Before public void startServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Cookie")
                    + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        http.start();
        prefs.edit().putString("server", "http://localhost:" + http.getAddress().getPort()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stopServer() { http.stop(0); }

    private void signedIn(int cursor) {
        prefs.edit().putString("cookie", "hl_session=abc").putInt("last_notif_id", cursor)
                .putBoolean("notif_init", true).commit();
    }

    private Notification posted(int id) { return shadowOf(nm).getNotification(id); }

    @Test public void scheduledJobPostsNewItemsAndRearms() throws Exception {
        signedIn(1);
        body = "{\"max_id\":3,\"items\":[{\"id\":2,\"text\":\"Kai commented\",\"url\":\"/comments/2\"},"
                + "{\"id\":3,\"notif_id\":40,\"count\":2,\"text\":\"2 suggestions\"}]}";
        app.getSystemService(JobScheduler.class).cancelAll();
        NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);

        assertEquals("/api/notifications?app=1&after=1&apk_seen= hl_session=abc null", requests.get(0));
        assertEquals("Kai commented", posted(2).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/comments/2", shadowOf(posted(2).contentIntent).getSavedIntent().getStringExtra("notify_url"));
        assertEquals(2, posted(40).number);
        assertEquals(3, prefs.getInt("last_notif_id", 0));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(701));
    }

    @Test public void rebootSchedulesThePollAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(701));
    }

    @Test public void triggerBackgroundPollPollsAtOnce() throws Exception {
        signedIn(5);
        body = "{\"max_id\":7}";
        NotificationJobService.triggerBackgroundPoll(app);
        for (int i = 0; i < 200 && prefs.getInt("last_notif_id", 0) != 7; i++) Thread.sleep(50);
        assertEquals(7, prefs.getInt("last_notif_id", 0));
    }

    @Test public void sessionCookieOrTokenChoosesTheEndpoint() {
        prefs.edit().putString("cookie", "theme=dark").commit();
        NotificationJobService.pollOnce(app);
        assertTrue(requests.isEmpty());

        prefs.edit().putString("mobile_token", "tok").putString("apk_version_seen", "1 b").commit();
        NotificationJobService.pollOnce(app);
        assertEquals("/api/mobile/notifications?after=0&apk_seen=1%20b null Bearer tok", requests.get(0));

        prefs.edit().putString("cookie", "theme=dark; hl_session=abc").commit();
        NotificationJobService.pollOnce(app);
        assertEquals("/api/notifications?app=1&after=0&apk_seen=1%20b theme=dark; hl_session=abc null",
                requests.get(1));
    }

    @Test public void firstPollOnlySetsTheCursorThenItemsPostInOrder() {
        prefs.edit().putString("cookie", "hl_session=abc").commit();
        body = "{\"max_id\":5,\"items\":[{\"id\":4,\"text\":\"old\"},{\"id\":5,\"text\":\"old\"}]}";
        NotificationJobService.pollOnce(app);
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(5, prefs.getInt("last_notif_id", 0));
        assertTrue(prefs.getBoolean("notif_init", false));

        body = "{\"max_id\":9,\"items\":[{\"id\":7,\"text\":\"a\"},{\"id\":6,\"text\":\"b\"},"
                + "{\"id\":8,\"text\":\"\"}]}";
        NotificationJobService.pollOnce(app);
        assertNotNull(posted(7));
        assertNull(posted(6));
        assertNull(posted(8));
        assertEquals(9, prefs.getInt("last_notif_id", 0));
    }

    @Test public void appUpdateIsAnnouncedOncePerVersion() {
        signedIn(5);
        body = "{\"max_id\":5,\"app_update\":{\"version\":\"2.0\",\"text\":\"Update ready\"}}";
        NotificationJobService.pollOnce(app);
        assertEquals("Update ready", posted(900001).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("2.0", prefs.getString("apk_version_seen", ""));

        nm.cancelAll();
        NotificationJobService.pollOnce(app);
        assertTrue(requests.get(1).contains("apk_seen=2.0 "));
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(5, prefs.getInt("last_notif_id", 0));
    }

    @Test public void failedAnswersChangeNothing() {
        signedIn(5);
        String before = prefs.getAll().toString();
        status = 500;
        body = "{\"max_id\":9,\"items\":[{\"id\":9,\"text\":\"a\"}]}";
        NotificationJobService.pollOnce(app);
        status = 200;
        body = "{\"max_id\":9,";
        NotificationJobService.pollOnce(app);
        assertEquals(2, requests.size());
        assertEquals(before, prefs.getAll().toString());
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
