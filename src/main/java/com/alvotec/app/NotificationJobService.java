/*
 * Polls a notification endpoint in the background and posts a system notification for each new
 * item or app update notice it reports. Two pollers share one routine: a one-shot JobScheduler job
 * that re-arms itself after each run, and a single-thread executor that fires every 60 seconds
 * while the UI is not in the foreground. All poll state lives in one SharedPreferences file: the
 * server, the cookie snapshot, the token, the last-seen item id, an init flag and the last app
 * version already announced. Every call to schedule re-arms the job and creates the executor on
 * first use.
 */
package com.alvotec.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules periodic notification polling through {@link JobScheduler}, plus an
 * in-process scheduled executor that polls while the app is backgrounded.
 */
public class NotificationJobService extends JobService {

    /**
     * Reusing the same id on every schedule call makes JobScheduler replace the pending job rather
     * than queue another one.
     */
    private static final int JOB_ID = 701;
    /**
     * Keys read or written under this name are server, cookie, mobile_token, last_notif_id,
     * notif_init and apk_version_seen.
     */
    public static final String PREFS = "alvotec";

    /**
     * Created lazily inside the synchronized schedule method and never shut down. Because it has a
     * single thread, polls submitted to it run one at a time.
     */
    private static ScheduledExecutorService bgExecutor;

    /** Held for a whole poll so the executor and the job never run pollOnce at once. */
    private static final Object POLL_LOCK = new Object();

    /**
     * Schedule the recurring background poll job. Any failure while building or
     * scheduling the job is swallowed so callers never crash; the executor-based
     * poller is set up regardless.
     */
    public static synchronized void schedule(Context ctx) {
        if (ctx == null) return;
        // The application context is captured by the long-lived executor task, so it does not hold
        // on to the caller's context.
        Context a = ctx.getApplicationContext();
        try {
            JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                ComponentName comp = new ComponentName(a, NotificationJobService.class);
                JobInfo.Builder b = new JobInfo.Builder(JOB_ID, comp)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)                  // survive reboot
                        .setMinimumLatency(60 * 1000)        // first run after 60s
                        .setOverrideDeadline(5 * 60 * 1000); // must run by 5 min
                // This job has a latency and a deadline but no period, so it runs once. onStartJob
                // calls schedule again to keep it recurring.
                js.schedule(b.build());
            }
        } catch (Exception ignored) {
            // Job scheduling unavailable; the executor below still polls.
        }
        // Scheduled executor that polls every 60s; created only once.
        if (bgExecutor == null) {
            // The synchronized modifier on schedule makes this null check and creation atomic, so
            // concurrent callers cannot create two executors.
            bgExecutor = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay, each run starts 60 seconds after the previous one ends. pollOnce
            // catches its own exceptions, so later runs are not cancelled by a failed poll.
            bgExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    // Only poll while the UI is not in the foreground.
                    if (!MainActivity.isInForeground()) {
                        pollOnce(a);
                    }
                }
            }, 60, 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Kick an immediate background poll on the executor, making sure the
     * recurring pollers exist first.
     */
    public static void triggerBackgroundPoll(Context ctx) {
        if (ctx == null) return;
        Context a = ctx.getApplicationContext();
        // schedule must run first: on the very first call it is what creates bgExecutor, and
        // execute below would hit null without it.
        schedule(a);                 // make sure the recurring pollers exist
        bgExecutor.execute(new Runnable() { public void run() { pollOnce(a); } });
    }

    /** One poll iteration, used by both the scheduled executor and the JobService. */
    public static void pollOnce(Context ctx) {
        synchronized (POLL_LOCK) {
            if (ctx == null) return;
            try {
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String server = sp.getString("server", "");
                // Order of lookup: the saved server setting first, then the bundled asset. If
                // neither yields a value, the poll stops.
                if (server == null || server.isEmpty()) server = MainActivity.readServerAsset(ctx);
                if (server == null || server.isEmpty()) return;

                // Prefer the current cookie from the WebView's CookieManager and store
                // it; fall back to the stored snapshot when none is available.
                String cookie = "";
                try {
                    CookieManager cm = CookieManager.getInstance();
                    String live = cm.getCookie(server);
                    if (live != null && !live.isEmpty()) {
                        cookie = live;
                        // Saving the live cookie lets later polls authenticate even when
                        // CookieManager is unavailable or returns nothing.
                        sp.edit().putString("cookie", live).apply();
                    }
                } catch (Throwable ignored) { /* keep SharedPreferences cookie as fallback */ }
                if (cookie == null || cookie.isEmpty()) {
                    cookie = sp.getString("cookie", "");
                }
                // Bearer token used by the mobile endpoint when there is no session cookie.
                String mobileToken = sp.getString("mobile_token", "");
                // A plain substring test on the cookie string decides which endpoint and which
                // auth header are used.
                boolean hasSession = cookie != null && cookie.contains("hl_session=");
                // No session cookie and no token: not signed in, nothing to poll for.
                if (!hasSession && (mobileToken == null || mobileToken.isEmpty())) return;

                // lastId is the cursor sent as "after". Only items with a greater id are posted,
                // and it only moves forward.
                int lastId = sp.getInt("last_notif_id", 0);
                boolean initialized = sp.getBoolean("notif_init", false);
                String apkSeen = sp.getString("apk_version_seen", "");
                if (apkSeen == null) apkSeen = "";
                // Session cookie: session endpoint; otherwise the token endpoint.
                String path;
                String authHeader = null;
                if (hasSession) {
                    path = "/api/notifications?app=1&after=" + lastId
                            + "&apk_seen=" + Uri.encode(apkSeen);
                } else {
                    path = "/api/mobile/notifications?after=" + lastId
                            + "&apk_seen=" + Uri.encode(apkSeen);
                    authHeader = "Bearer " + mobileToken;
                }
                // The URL is plain string concatenation, so the server value must form a valid
                // prefix for the path.
                URL u = new URL(server + path);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                if (hasSession) {
                    c.setRequestProperty("Cookie", cookie);
                } else {
                    c.setRequestProperty("Authorization", authHeader);
                }
                // On a non-200 status nothing is saved, so the next poll repeats the request with
                // the same cursor.
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                } catch (Throwable t) {
                    c.disconnect();
                    throw t;
                }
                c.disconnect();
                // Malformed JSON throws here and is swallowed by the outer catch, leaving every
                // stored value unchanged.
                JSONObject obj = new JSONObject(sb.toString());

                // App update notice: notify once per reported version not yet seen.
                JSONObject appUpdate = obj.optJSONObject("app_update");
                if (appUpdate != null) {
                    String version = appUpdate.optString("version", "");
                    // Example: apkSeen is "" and the server reports "2.1", so the notice posts and
                    // "2.1" is stored. Later polls that report "2.1" post nothing.
                    if (!version.isEmpty() && !version.equals(apkSeen)) {
                        sp.edit().putString("apk_version_seen", version).apply();
                        String text = appUpdate.optString("text", "A new version of the Ruby Hibi app is available.");
                        String url = appUpdate.optString("url", "/about#android");
                        // Dedicated notification id so it does not collide with item ids.
                        MainActivity.postNotification(ctx, "Ruby Hibi", text, url, 900001);
                    }
                }

                int maxId = obj.optInt("max_id", 0);
                // First poll: skip existing items and just remember the newest id.
                if (!initialized && lastId == 0 && maxId > 0) {
                    sp.edit().putInt("last_notif_id", maxId).putBoolean("notif_init", true).apply();
                    return;
                }
                JSONArray items = obj.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i); if (it == null) continue;
                        int id = it.optInt("id", 0);
                        // When notif_id is absent it falls back to the item id. count defaults to
                        // 1.
                        int notifId = it.optInt("notif_id", id);
                        int count = it.optInt("count", 1);
                        String text = it.optString("text", "");
                        String url = it.optString("url", "/friends");
                        // The cursor advances as items are posted, so out-of-order items are
                        // dropped. Example: starting from lastId 4, ids 5, 7, 6 post 5 and 7 but
                        // skip 6.
                        if (id <= lastId) continue;
                        // An item with empty text is skipped without moving the cursor. The max_id
                        // step below can still move past it.
                        if (text.isEmpty()) continue;
                        MainActivity.postNotification(ctx, "Ruby Hibi", text, url, id, notifId, count);
                        lastId = id;
                    }
                }
                // Jumping to max_id moves the cursor past ids the response did not list or that
                // were skipped.
                if (maxId > lastId) lastId = maxId;
                sp.edit().putInt("last_notif_id", lastId).putBoolean("notif_init", true).apply();
            } catch (Exception ignored) {}
        }
    }

    @Override public boolean onStartJob(final JobParameters params) {
        final Context ctx = getApplicationContext();
        // onStartJob is called on the main thread, so the network poll runs on its own thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    pollOnce(ctx);
                } finally {
                    // Re-arming happens before jobFinished. Passing false asks for no retry,
                    // because the one-shot job has already been scheduled again.
                    schedule(ctx);                       // re-arm next tick
                    jobFinished(params, false);
                }
            }
        }).start();
        // Returning true tells the system the work continues until jobFinished is called.
        return true;                                     // we're still working
    }

    /**
     * Returning true asks the system to reschedule if the job is stopped early. The polling thread
     * is not interrupted.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; } // reschedule same
}
