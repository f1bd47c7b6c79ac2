package com.alvotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String SERVER = "http://localhost:8080";
  static final String OFFLINE = "file:///android_asset/www/index.html";
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("alvotec", 0);
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  static WebView webOf(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Starts the activity that Android resolves for the intent through the manifest. */
  @SuppressWarnings("unchecked")
  private ActivityController<Activity> open(Intent i) throws Exception {
    String name = app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
    return Robolectric.buildActivity((Class<Activity>) Class.forName(name), i).setup();
  }

  private ActivityController<Activity> launcher() throws Exception {
    return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  private Activity launch() throws Exception { return launcher().get(); }

  private static ShadowWebView web(Activity a) { return shadowOf(webOf(a)); }

  /** Calls a method of the page's JavaScript bridge as a page script would. */
  private static Object bridge(Activity a, String name, Object... args) throws Exception {
    Object b = web(a).getJavascriptInterface("AlvoTecApp");
    for (Method m : b.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(b, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private Notification posted(int id) { return shadowOf(nm).getNotification(id); }

  private Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

  private void allowNotifications() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test public void launcherOpensHomePageAndSchedulesPoll() throws Exception {
    Activity a = launch();
    assertEquals(SERVER + "/", web(a).getLastLoadedUrl());
    assertEquals(SERVER, prefs.getString("server", ""));
    assertNotNull(nm.getNotificationChannel("alvotec_notifications"));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(701));
  }

  @Test public void unreachableServerShowsOfflinePageWhoseRetryGoesBackOnline() throws Exception {
    Activity a = launch();
    web(a).getWebViewClient().onReceivedError(webOf(a), request("https://other.org/x"), null);
    assertEquals(SERVER + "/", web(a).getLastLoadedUrl());
    web(a).getWebViewClient().onReceivedError(webOf(a), request(SERVER + "/"), null);
    assertEquals(OFFLINE + "?unreachable=1", web(a).getLastLoadedUrl());
    try (InputStream page = app.getAssets().open("www/index.html")) {
      assertTrue(new String(page.readAllBytes(), "UTF-8").contains("AlvoTecApp.online()"));
    }
    bridge(a, "online");
    assertEquals(SERVER + "/", web(a).getLastLoadedUrl());
    bridge(a, "offline");
    assertEquals(OFFLINE, web(a).getLastLoadedUrl());
  }

  @Test public void notificationTapOpensItsPageAndScrolls() throws Exception {
    allowNotifications();
    ActivityController<Activity> c = launcher();
    bridge(c.get(), "notify", "Ruby Hibi", "New comment", "comments/5#c2", 12);
    c.newIntent(shadowOf(posted(12).contentIntent).getSavedIntent());
    assertEquals(SERVER + "/comments/5#c2", web(c.get()).getLastLoadedUrl());
    assertTrue(web(c.get()).getLastEvaluatedJavascript().contains("(\"c2\")"));
  }

  @Test public void linksToTheServerOpenInAppAndApksInTheBrowser() throws Exception {
    ActivityController<Activity> c =
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/post/9")));
    assertEquals("https://localhost/post/9", web(c.get()).getLastLoadedUrl());
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER + "/files/app.apk")));
    assertEquals("https://localhost/post/9", web(c.get()).getLastLoadedUrl());
    assertEquals(Uri.parse(SERVER + "/files/app.apk"), nextStarted().getData());
  }

  @Test public void sharedTextIsDeliveredOnceOnTheLibraryPage() throws Exception {
    Activity a = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, " https://ex.com/a ")).get();
    WebView w = webOf(a);
    assertEquals(SERVER + "/library", web(a).getLastLoadedUrl());
    w.evaluateJavascript("marker", null);
    web(a).getWebViewClient().onPageFinished(w, SERVER + "/friends");
    assertEquals("marker", web(a).getLastEvaluatedJavascript());
    web(a).getWebViewClient().onPageFinished(w, SERVER + "/library?x=1");
    String script = web(a).getLastEvaluatedJavascript();
    assertTrue(script.contains("?'lu':'ub'") && script.endsWith("(" + JSONObject.quote("https://ex.com/a") + ")"));
    w.evaluateJavascript("marker", null);
    web(a).getWebViewClient().onPageFinished(w, SERVER + "/library");
    assertEquals("marker", web(a).getLastEvaluatedJavascript());
  }

  @Test public void otherHostsApksAndDownloadsGoToTheBrowser() throws Exception {
    Activity a = launch();
    WebView w = webOf(a);
    assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(w, request("https://other.org/x")));
    assertEquals(Uri.parse("https://other.org/x"), nextStarted().getData());
    assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(w, request(SERVER + "/friends")));
    assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(w, request(OFFLINE)));
    assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(w, request(SERVER + "/download/android")));
    Intent apk = nextStarted();
    assertEquals(Uri.parse(SERVER + "/download/android"), apk.getData());
    assertNotNull(apk.getSelector());
    web(a).getDownloadListener().onDownloadStart(SERVER + "/f.pdf", "", "", "application/pdf", 1);
    assertEquals(Uri.parse(SERVER + "/f.pdf"), nextStarted().getData());
  }

  @Test public void fileChooserHandsBackThePickedFileOrNull() throws Exception {
    Activity a = launch();
    WebChromeClient chrome = web(a).getWebChromeClient();
    Uri[][] got = new Uri[2][];
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return pick; }
    };
    assertTrue(chrome.onShowFileChooser(webOf(a), v -> got[0] = v, params));
    ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(7, asked.requestCode);
    Intent started = asked.intent;
    Uri file = Uri.parse("content://files/1");
    shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[]{file}, got[0]);

    got[1] = new Uri[0];
    assertTrue(chrome.onShowFileChooser(webOf(a), v -> got[1] = v, params));
    shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
    assertNull(got[1]);
  }

  @Test public void bridgeServesThePage() throws Exception {
    Activity a = launch();
    assertEquals(SERVER, bridge(a, "server"));
    assertEquals("0.1.16", bridge(a, "appVersion"));
    bridge(a, "setMobileToken", "tok");
    assertEquals("tok", prefs.getString("mobile_token", ""));
    bridge(a, "setApkVersionSeen", "2.0");
    bridge(a, "setApkVersionSeen", "");
    assertEquals("2.0", bridge(a, "apkVersionSeen"));
    bridge(a, "setLastNotificationId", 9);
    bridge(a, "setLastNotificationId", 4);
    assertEquals(9, bridge(a, "lastNotificationId"));
    assertTrue(prefs.getBoolean("notif_init", false));
    bridge(a, "download", "files/a.pdf");
    assertEquals(Uri.parse(SERVER + "/files/a.pdf"), nextStarted().getData());
    assertEquals(false, bridge(a, "requestNotifications"));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    allowNotifications();
    assertEquals(true, bridge(a, "requestNotifications"));
  }

  @Test public void postedNotificationHasChannelIconsTapIntentAndSummary() throws Exception {
    allowNotifications();
    Activity a = launch();
    bridge(a, "notify", "Kai", "Kai liked your story", "/stories/3", 12);
    Notification n = posted(12);
    assertEquals("Kai", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("alvotec_notifications", n.getChannelId());
    assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
    assertEquals(0x7f010001, R.drawable.ic_stat_notify);
    assertNotNull(n.getLargeIcon());
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(Uri.parse(SERVER + "/stories/3"), tap.getData());
    assertEquals("com.alvotec.app.NOTIFY_12", tap.getAction());
    Notification summary = posted(900000);
    assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    assertEquals(n.getGroup(), summary.getGroup());
    assertEquals(12, prefs.getInt("last_notif_id", 0));
    assertTrue(prefs.getBoolean("notif_init", false));
  }

  @Test public void backWalksHistoryPauseSavesCookieStateRestoresAndKeyboardReturns()
      throws Exception {
    ActivityController<Activity> c = launcher();
    Activity a = c.get();
    web(a).setCanGoBack(true);
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, web(a).getGoBackInvocations());

    web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl()))
        .callWindowFocusChanged(true);
    shadowOf(a.getMainLooper()).idle();
    assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());

    app.getSystemService(JobScheduler.class).cancelAll();
    CookieManager.getInstance().setCookie(SERVER, "hl_session=abc");
    c.pause();
    assertTrue(prefs.getString("cookie", "").contains("hl_session=abc"));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(701));

    web(a).pushEntryToHistory(SERVER + "/friends");
    Bundle saved = new Bundle();
    c.saveInstanceState(saved);
    Activity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
    assertEquals(SERVER + "/friends", webOf(again).getUrl());
  }

  @Test public void inAppNavigationRulesAndIntentOrder() throws Exception {
    ActivityController<Activity> c = launcher();
    Activity a = c.get();
    bridge(a, "open", "notifications#c1");
    assertEquals(SERVER + "/notifications#c1", web(a).getLastLoadedUrl());
    assertTrue(web(a).getLastEvaluatedJavascript().endsWith("(\"c1\")"));
    bridge(a, "open", "https://other.org/x");
    bridge(a, "open", "http://localhost:9999/x");
    bridge(a, "open", "https://localhost:8080/x");
    assertEquals(SERVER + "/notifications#c1", web(a).getLastLoadedUrl());
    assertNull(nextStarted());
    bridge(a, "open", "/download/android");
    assertEquals(SERVER + "/notifications#c1", web(a).getLastLoadedUrl());
    assertEquals(Uri.parse(SERVER + "/download/android"), nextStarted().getData());

    Intent both = new Intent("com.alvotec.app.NOTIFY_3", Uri.parse(SERVER + "/b"))
        .putExtra("notify_url", "/a");
    c.newIntent(both);
    assertEquals(SERVER + "/a", web(a).getLastLoadedUrl());
    assertFalse(a.getIntent().hasExtra("notify_url"));
    c.newIntent(a.getIntent());
    assertEquals(SERVER + "/b", web(a).getLastLoadedUrl());

    Activity blank = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "  ")).get();
    assertEquals(SERVER + "/", web(blank).getLastLoadedUrl());
  }

  @Test public void barsFollowThePageColour() throws Exception {
    Activity a = launch();
    int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    bridge(a, "setBars", "rgb(250, 250, 240)");
    assertEquals(Color.rgb(250, 250, 240), a.getWindow().getStatusBarColor());
    assertEquals(lightFlags, a.getWindow().getDecorView().getSystemUiVisibility());
    bridge(a, "setBars", "rgba(165,15,36,0.9)");
    assertEquals(Color.rgb(165, 15, 36), a.getWindow().getNavigationBarColor());
    assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility());
    bridge(a, "setBars", "#ffffff");
    assertEquals(Color.rgb(165, 15, 36), a.getWindow().getStatusBarColor());
  }

  @Test public void postingRulesPermissionCursorAndAppUpdate() throws Exception {
    Activity a = launch();
    bridge(a, "notify", "T", "first", "/x", 20);
    assertEquals(0, nm.getActiveNotifications().length);
    assertEquals(0, prefs.getInt("last_notif_id", 0));

    allowNotifications();
    bridge(a, "notify", "T", "first", "/x", 20);
    bridge(a, "notify", "T", "older", "/y", 10);
    assertNotNull(posted(10));
    assertEquals(20, prefs.getInt("last_notif_id", 0));

    nm.cancel(900000);
    MainActivity.postNotification(app, "Ruby Hibi", "Update", "/about#android", 900001);
    assertNotNull(posted(900001));
    assertNull(posted(900000));
    assertEquals(20, prefs.getInt("last_notif_id", 0));
  }
}
