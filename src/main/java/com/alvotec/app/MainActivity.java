/*
 * Runs the app's pages in a single WebView aimed at a server URL read from the bundled server.txt
 * asset, falling back to a bundled offline page when no URL is set or the server can't be reached.
 * Incoming intents (notification taps, links to the server's host, shared text) pass through
 * openIntent and become in-app navigation, while other hosts and APK links go to an external
 * browser. Pages call back through the AlvoTecApp JavaScript bridge to navigate, tint the system
 * bars, post notifications and read or advance a notification cursor. That cursor lives in the
 * "alvotec" preferences, next to the server URL and the session cookie kept for background
 * polling, which is rescheduled on create and on every pause.
 */
package com.alvotec.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Handed to pages by the bridge's appVersion().
   */
  public static final String APP_VERSION = "0.1.16";
  /**
   * Bundled offline page: loaded when no server URL is set, on request from the bridge, and with
   * ?unreachable=1 after a main-frame error on the server's host.
   */
  private static final String OFFLINE = "file:///android_asset/www/index.html";
  private static final String CHANNEL_ID = "alvotec_notifications";
  private static final String NOTIF_GROUP = "com.alvotec.app.NOTIFICATIONS";
  /**
   * Fixed id of the group summary notification, also used as the PendingIntent request code for
   * tapping the summary.
   */
  private static final int SUMMARY_NOTIF_ID = 900000;

  /**
   * Set in onResume and cleared in onPause; volatile so that readers on other threads see the
   * latest value.
   */
  private static volatile boolean inForeground = false;

  /** True while the activity is resumed. */
  public static boolean isInForeground() {
    return inForeground;
  }

  /**
   * Empty when server.txt is missing or unreadable; openIntent and navigateInApp then do nothing,
   * and onCreate loads the offline page.
   */
  private String server = "";          // baked-in server URL (no trailing slash)
  private WebView web;
  /**
   * The page's pending file-chooser callback. It is answered in onActivityResult for request code
   * 7, or with null when a newer chooser replaces it.
   */
  private ValueCallback<Uri[]> chooser;

  /**
   * Cleared as soon as deliverShare hands the text to the page, so each share is inserted once.
   */
  private String pendingShare = "";    // text shared to us, delivered once the page loads
  /**
   * Captures the first three integers of a CSS rgb()/rgba() string, separated by spaces and/or
   * commas; "rgb(165, 15, 36)" gives 165, 15 and 36, and any alpha is ignored.
   */
  private static final Pattern RGB =
      Pattern.compile("rgba?\\(\\s*(\\d+)[ ,]+(\\d+)[ ,]+(\\d+)");

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    server = readServer();
    // Saves the server URL under "server" in the same "alvotec" preferences that hold the cookie
    // and the notification cursor.
    getSharedPreferences("alvotec", MODE_PRIVATE).edit().putString("server", server).apply();
    ensureNotificationChannel(this);
    // Schedules the background poll; it is scheduled again on every pause and from BootReceiver.
    NotificationJobService.schedule(this);

    web = new WebView(this);
    web.setBackgroundColor(0xFFFFFFFF);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);                // localStorage like the browser app
    s.setAllowFileAccess(true);
    // Keep remote pages isolated while letting the bundled offline shell resolve its local files.
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    // Page scripts call the Bridge methods as AlvoTecApp.name(...); only methods marked
    // @JavascriptInterface are reachable from them.
    web.addJavascriptInterface(new Bridge(), "AlvoTecApp");

    web.setWebViewClient(new Client());
    // Downloads never happen inside the WebView; every download URL goes to openBrowser.
    web.setDownloadListener((String url, String ua, String cd, String mime, long len) ->
        openBrowser(Uri.parse(url)));
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                 FileChooserParams p) {
        // A chooser callback that is still open gets null before it is replaced, so the page's
        // earlier request finishes instead of waiting forever.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = cb;
        // onActivityResult matches request code 7 to send the picked file back. If no activity can
        // take the intent, the callback is dropped and false tells the WebView that no chooser was
        // shown.
        try { startActivityForResult(p.createIntent(), 7); }
        catch (Exception e) { chooser = null; return false; }
        return true;
      }
    });
    setContentView(web);

    // On recreation the saved history is restored first, and an intent may then navigate on top of
    // it. The home page loads only on a fresh start where openIntent opened nothing, and it is the
    // offline page when no server is set.
    if (b != null) {
      web.restoreState(b);
      openIntent(getIntent());
    } else if (!openIntent(getIntent())) {
      web.loadUrl(server.isEmpty() ? OFFLINE : server + "/");
    }
  }

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Updating the stored intent keeps later getIntent() calls current.
    setIntent(i);
    openIntent(i);
  }

  private void navigateInApp(String target) {
    // Relative targets need a server to resolve against, so nothing happens without one.
    if (target == null || target.isEmpty() || server.isEmpty()) return;
    // Bare paths are resolved against the server: "notifications#c12" becomes server +
    // "/notifications#c12".
    if (!target.startsWith("http://") && !target.startsWith("https://")) {
      if (!target.startsWith("/")) target = "/" + target;
      target = server + target;
    }
    Uri parsed = Uri.parse(target);
    // Absolute URLs must match the server's scheme, host and port; any other URL is ignored rather
    // than opened.
    if (!sameOrigin(parsed)) return;
    if (isApk(parsed)) { openBrowser(parsed); return; }
    web.loadUrl(target);
    // A non-empty fragment after the first '#' is scrolled to by element id once the load is
    // requested; a '#' at index 0 or at the very end skips this step. JSONObject.quote makes the
    // fragment reach the script as a string literal.
    int hash = target.indexOf('#');
    if (hash <= 0 || hash + 1 >= target.length()) return;
    String fragment = target.substring(hash + 1);
    web.evaluateJavascript("(function(id){var e=document.getElementById(id);"
        + "if(e&&e.scrollIntoView)e.scrollIntoView();})("
        + JSONObject.quote(fragment) + ")", null);
  }

  /**
   * Set when the page reports a focused editable field on resume; cleared when the window loses
   * focus or the activity pauses.
   */
  private boolean keyboardRestorePending = false;

  /** Reopen the soft keyboard on resume if an editable field is still focused. */
  private void restoreFocusedKeyboard() {
    // The script answers true only for a focused, enabled, writable textarea, a text-like input
    // (any type except the listed button-style ones, with a missing type counting as text) or a
    // contenteditable element. evaluateJavascript delivers that boolean as the string "true".
    web.evaluateJavascript("(function(){var e=document.activeElement;if(!e)return false;"
        + "var tag=e.tagName?e.tagName.toLowerCase():'';if(e.disabled||e.readOnly)return false;"
        + "if(tag==='textarea')return true;if(tag==='input'){"
        + "var t=(e.getAttribute('type')||'text').toLowerCase();"
        + "return ['button','checkbox','color','file','hidden','image','radio','range','reset','submit']"
        + ".indexOf(t)<0;}return e.isContentEditable===true||"
        + "e.getAttribute('contenteditable')==='true';})()",
        result -> {
          if (!"true".equals(result)) return;
          keyboardRestorePending = true;
          restoreKeyboardWhenWindowFocused();
        });
  }

  /** Wait for the window to regain focus before invoking the IME. */
  private void restoreKeyboardWhenWindowFocused() {
    // Called both from the script callback and from onWindowFocusChanged; whichever runs while
    // focus is present shows the keyboard, and the flag makes that happen once.
    if (!keyboardRestorePending || !hasWindowFocus()) return;
    keyboardRestorePending = false;
    web.post(() -> {
      // Focus can be lost between posting and running, so the request is re-armed for the next
      // focus gain instead of showing the keyboard on an unfocused window.
      if (!hasWindowFocus()) { keyboardRestorePending = true; return; }
      web.requestFocus();
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
    });
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) restoreKeyboardWhenWindowFocused();
    else keyboardRestorePending = false;
  }

  /** Handle notification taps (extras), notification action URLs (com.alvotec.app.NOTIFY_N
   *  carrying the target URL), links to our own server routed to us by Android, and shared
   *  text. Returns true when a page was opened, so the default load doesn't clobber it. */
  private boolean openIntent(Intent i) {
    // Checks run in order and the first match wins: the notify_url extra, then a NOTIFY_ action
    // with a data URL, then VIEW of a URL on the server's host, then shared text.
    if (i == null || server.isEmpty()) return false;
    String notifyUrl = i.getStringExtra("notify_url");
    if (notifyUrl != null && !notifyUrl.isEmpty()) {
      // Removing the extra stops the same intent, read again through getIntent(), from navigating
      // a second time.
      i.removeExtra("notify_url");
      navigateInApp(notifyUrl);
      return true;
    }
    if (i.getAction() != null && i.getAction().startsWith("com.alvotec.app.NOTIFY_")
        && i.getData() != null) {
      navigateInApp(i.getData().toString());
      return true;
    }
    if (Intent.ACTION_VIEW.equals(i.getAction()) && onServer(i.getData())) {
      // VIEW links pass the host check only and are loaded directly, without the scheme and port
      // test that navigateInApp applies.
      if (isApk(i.getData())) { openBrowser(i.getData()); return true; }
      web.loadUrl(i.getData().toString());
      return true;
    }
    // ACTION_SEND (another app's share menu): stash the text, then deliver it
    // once the WebView has loaded the library page.
    if (Intent.ACTION_SEND.equals(i.getAction())) {
      CharSequence t = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
      // A share that is empty or only whitespace falls through and returns false.
      if (t != null && t.toString().trim().length() > 0) {
        pendingShare = t.toString().trim();
        web.loadUrl(server + "/library");
        return true;
      }
    }
    return false;
  }

  /** Drop a pending share's text into the URL (http…) box or caption (anything else). */
  private void deliverShare(String url) {
    // Text is delivered only on a page under server + "/library", and only once, because
    // pendingShare is cleared before the script runs.
    if (pendingShare.isEmpty() || url == null || !url.startsWith(server + "/library")) return;
    String text = pendingShare; pendingShare = "";
    web.evaluateJavascript("(function(t){var u=document.getElementById("
        + "/^https?:\\/\\/\\S+$/.test(t)?'lu':'ub');"
        + "if(u){u.value=t;u.scrollIntoView();u.focus();}})("
        + JSONObject.quote(text) + ")", null);
  }

  /** Theme-color → status bar + nav bar fill, with light/dark bar icons by luminance. */
  private void setBars(String c) {
    // A null string or one that isn't rgb leaves the bars unchanged.
    Matcher m = RGB.matcher(c == null ? "" : c);
    if (!m.find()) return;
    int r = Math.min(255, Integer.parseInt(m.group(1)));
    int g = Math.min(255, Integer.parseInt(m.group(2)));
    int bl = Math.min(255, Integer.parseInt(m.group(3)));
    // Perceived brightness with weights 0.299/0.587/0.114, where above 150 selects dark bar icons.
    // For rgb(165,15,36) the sum is 49.3+8.8+4.1 = 62.2, so the icons stay light; white scores 255
    // and gets dark icons.
    boolean light = (0.299 * r + 0.587 * g + 0.114 * bl) > 150;
    getWindow().setStatusBarColor(Color.rgb(r, g, bl));
    getWindow().setNavigationBarColor(Color.rgb(r, g, bl));
    // setSystemUiVisibility replaces all flags, so a dark colour (f = 0) clears the light-bar
    // flags left by an earlier light colour. Light navigation-bar icons need API 26.
    int f = light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
    if (light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    getWindow().getDecorView().setSystemUiVisibility(f);
  }

  /** Create the notification channel if it doesn't exist (idempotent, safe to call repeatedly). */
  public static void ensureNotificationChannel(Context ctx) {
    // Notification channels exist only from Android O on; on older versions notifications are
    // posted without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx == null) return;
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing channel is left as it is, so its name, description and importance are set only
    // when it is first created.
    if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Ruby Hibi",
        NotificationManager.IMPORTANCE_DEFAULT);
    ch.setDescription("Comments, friend stories, and suggestions");
    nm.createNotificationChannel(ch);
  }

  /** Post one notification, using the given id as both event id and notification id. */
  public static void postNotification(Context ctx, String title, String body, String url, int id) {
    // Passes a badge count of 1, which adds no number to the notification.
    postNotification(ctx, title, body, url, id, id, 1);
  }

  /** Post a notification with an explicit dedup key and unread badge count. */
  public static void postNotification(Context ctx, String title, String body,
      String url, int eventId, int notificationId, int badgeCount) {
    if (ctx == null) return;
    try {
    // From API 33 on, posting needs the runtime permission. Without it, the method asks for the
    // permission when given an Activity and posts nothing this time, so this notification is
    // dropped, not queued.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      if (ctx instanceof Activity)
        ((Activity) ctx).requestPermissions(
            new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 8);
      return;
    }
    ensureNotificationChannel(ctx);
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    // notificationId is used when positive, otherwise eventId; posting again with the same id
    // replaces the earlier notification.
    int id = notificationId > 0 ? notificationId : eventId;

    // The default target is "/friends". Relative targets are resolved against the server, so
    // "comments/5" becomes server + "/comments/5", while anything starting with "http" is used as
    // it is.
    String target = (url != null && !url.isEmpty()) ? url : "/friends";
    String server = readServerAsset(ctx);
    String targetUrl = target.startsWith("http") ? target
        : server + (target.startsWith("/") ? target : "/" + target);

    Intent open = new Intent(ctx, MainActivity.class);
    // An action per id keeps each notification's intent distinct, so its PendingIntent (whose
    // request code is also id) is not shared with another notification. openIntent recognises the
    // NOTIFY_ prefix.
    open.setAction("com.alvotec.app.NOTIFY_" + id);
    if (!targetUrl.isEmpty()) open.setData(Uri.parse(targetUrl));
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The relative target also travels as notify_url, which openIntent checks before the action
    // and resolves through navigateInApp.
    open.putExtra("notify_url", target);
    // UPDATE_CURRENT refreshes the extras when a PendingIntent for the same id is reused;
    // IMMUTABLE stops the receiving side from changing them.
    int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open, piFlags);

    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(ctx, CHANNEL_ID)
        : new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat_notify)
        .setColor(0xFFA50F24)
        .setContentTitle(title != null && !title.isEmpty() ? title : "Ruby Hibi")
        .setContentText(body != null ? body : "")
        .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
        .setGroup(NOTIF_GROUP)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pi)
        .setAutoCancel(true);
    // Only counts above 1 are shown as a number.
    if (badgeCount > 1) b.setNumber(badgeCount);
    // The large icon is optional: any failure while decoding it is ignored and the notification
    // still posts.
    try {
      Bitmap big = BitmapFactory.decodeResource(
          ctx.getResources(), R.drawable.ic_launcher);
      if (big != null) b.setLargeIcon(big);
    } catch (Throwable ignored) {}
    nm.notify(id, b.build());

    // Update summary notification
    if (id != SUMMARY_NOTIF_ID + 1) {
      Intent summary = new Intent(ctx, MainActivity.class);
      summary.setAction("com.alvotec.app.NOTIFY_SUMMARY");
      summary.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      summary.putExtra("notify_url", "/notifications");
      PendingIntent sumPi = PendingIntent.getActivity(ctx, SUMMARY_NOTIF_ID, summary, piFlags);
      Notification.Builder sb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(ctx, CHANNEL_ID)
          : new Notification.Builder(ctx);
      sb.setSmallIcon(R.drawable.ic_stat_notify)
          .setColor(0xFFA50F24)
          .setContentTitle("Ruby Hibi")
          .setContentText(body != null ? body : "Notifications")
          .setGroup(NOTIF_GROUP)
          .setGroupSummary(true)
          .setContentIntent(sumPi)
          .setAutoCancel(true);
      nm.notify(SUMMARY_NOTIF_ID, sb.build());
    }

    // The event id becomes the notification cursor only when it is higher than the stored value,
    // the same rule as setLastNotificationId, and notif_init is set.
    if (eventId > 0 && eventId != SUMMARY_NOTIF_ID + 1) {
      SharedPreferences sp = ctx.getSharedPreferences("alvotec", MODE_PRIVATE);
      if (eventId > sp.getInt("last_notif_id", 0))
        sp.edit().putInt("last_notif_id", eventId).putBoolean("notif_init", true).apply();
    }
    } catch (Exception ignored) {}
  }

  /** Read the baked-in server URL (static, so code without an Activity instance can use it). */
  public static String readServerAsset(Context ctx) {
    try (BufferedReader r = new BufferedReader(
        new InputStreamReader(ctx.getAssets().open("server.txt"), "UTF-8"))) {
      String l = r.readLine();
      return l == null ? "" : l.trim().replaceAll("/+$", "");
    } catch (Exception e) { return ""; }
  }

  /** Read the baked-in server URL (trimmed, no trailing slash). */
  private String readServer() { return readServerAsset(this); }

  /** Same host as the baked-in server? (http→https upgrades count as same app.) */
  private boolean onServer(Uri u) {
    // Compares hosts only, ignoring case; scheme and port are not checked, so both http and https
    // links to the host count.
    Uri s = Uri.parse(server);
    return u != null && s.getHost() != null && s.getHost().equalsIgnoreCase(u.getHost());
  }

  private boolean sameOrigin(Uri u) {
    Uri s = Uri.parse(server);
    return u != null && onServer(u) && s.getScheme() != null
        && s.getScheme().equalsIgnoreCase(u.getScheme())
        && s.getPort() == u.getPort();
  }

  /** APK links must go to a browser even on our own host. */
  private boolean isApk(Uri u) {
    String path = u != null ? u.getPath() : null;
    // The ".apk" suffix is matched in any case, but the path must equal "/download/android"
    // exactly.
    return path != null && (path.toLowerCase().endsWith(".apk")
        || path.equals("/download/android"));
  }

  private void openBrowser(Uri u) {
    if (u == null) return;
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, u);
      // links on our own host would otherwise be routed right back to this app
      if (onServer(u)) i.setSelector(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
      startActivity(i);
    } catch (Exception e) {
      // If the selector form fails to start, the plain VIEW intent is tried next, and a second
      // failure is ignored.
      try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
    }
  }

  /** JS bridge exposed to pages as AlvoTecApp. */
  private class Bridge {
    /**
     * Bridge methods are called from a WebView background thread, so anything that touches the
     * WebView is posted with runOnUiThread.
     */
    @JavascriptInterface public void offline() { runOnUiThread(() -> web.loadUrl(OFFLINE)); }
    @JavascriptInterface public void online()  { runOnUiThread(() -> web.loadUrl(server + "/")); }
    @JavascriptInterface public void open(String u) {
      if (u != null && !u.isEmpty()) runOnUiThread(() -> navigateInApp(u));
    }
    @JavascriptInterface public void setBars(String c) { runOnUiThread(() -> MainActivity.this.setBars(c)); }
    /**
     * Returns the field directly; plain reads like this don't need the UI thread.
     */
    @JavascriptInterface public String server() { return server; }
    @JavascriptInterface public String appVersion() { return APP_VERSION; }
    /**
     * Reads the same "last_notif_id" cursor that postNotification advances; it is 0 when never
     * set.
     */
    @JavascriptInterface public int lastNotificationId() {
      SharedPreferences sp = getSharedPreferences("alvotec", MODE_PRIVATE);
      return sp.getInt("last_notif_id", 0);
    }
    /** Advances the shared notification cursor; it never moves backwards. */
    @JavascriptInterface public void setLastNotificationId(int id) {
      SharedPreferences sp = getSharedPreferences("alvotec", MODE_PRIVATE);
      if (id > sp.getInt("last_notif_id", 0))
        sp.edit().putInt("last_notif_id", id).putBoolean("notif_init", true).apply();
    }
    @JavascriptInterface public String apkVersionSeen() {
      return getSharedPreferences("alvotec", MODE_PRIVATE).getString("apk_version_seen", "");
    }
    @JavascriptInterface public void setApkVersionSeen(String v) {
      if (v != null && !v.isEmpty())
        getSharedPreferences("alvotec", MODE_PRIVATE).edit()
            .putString("apk_version_seen", v).apply();
    }
    /**
     * A null token is stored as "", so the key is always written.
     */
    @JavascriptInterface public void setMobileToken(String t) {
      getSharedPreferences("alvotec", MODE_PRIVATE).edit()
          .putString("mobile_token", t == null ? "" : t).apply();
    }
    @JavascriptInterface public void download(String u) {
      if (u == null || u.isEmpty()) return;
      // Relative paths are resolved against the server as in navigateInApp; the result always goes
      // to openBrowser, never to the WebView.
      if (!u.startsWith("http")) u = server + (u.startsWith("/") ? u : "/" + u);
      Uri uri = Uri.parse(u);
      runOnUiThread(() -> openBrowser(uri));
    }
    @JavascriptInterface public boolean requestNotifications() {
      // Returns true when no permission is needed or it is already granted. Otherwise it starts
      // the system request and returns false without waiting for the answer.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          == android.content.pm.PackageManager.PERMISSION_GRANTED) return true;
      requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 8);
      return false;
    }
    /** Post a real Android notification on behalf of the page. */
    @JavascriptInterface public void notify(String title, String body, String url, int id) {
      // The page's id serves as both event id and notification id, so when positive it also
      // advances the notification cursor.
      MainActivity.postNotification(MainActivity.this, title, body, url, id);
    }
  }

  private class Client extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      Uri u = r.getUrl();
      // file: URLs stay in the WebView. Any other URL leaves it unless its host is the server's
      // and its path is not an APK.
      if (!"file".equals(u.getScheme()) && (!onServer(u) || isApk(u))) { openBrowser(u); return true; }
      return false; // our server or local files: normal navigation
    }
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
      // Only failures of the main page on the server's host switch to the offline page; errors for
      // subresources or other hosts are ignored.
      if (r.isForMainFrame() && onServer(r.getUrl()))
        v.loadUrl(OFFLINE + "?unreachable=1");
    }
    @Override public void onPageFinished(WebView v, String url) {
      super.onPageFinished(v, url);
      // Runs after every finished load; deliverShare decides itself whether this is the library
      // page.
      deliverShare(url);
      // capture the session cookie for background (non-WebView) notification polling
      try {
        String c = CookieManager.getInstance().getCookie(server);
        if (c != null && !c.isEmpty())
          getSharedPreferences("alvotec", MODE_PRIVATE).edit().putString("cookie", c).apply();
      } catch (Throwable ignored) {}
    }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == 7 && chooser != null) {
      // Only the single picked URI is returned. A cancel or a missing result passes null, which
      // tells the WebView that no file was chosen.
      Uri[] out = (res == RESULT_OK && data != null) ? new Uri[]{data.getData()} : null;
      // Clearing the callback ensures it is answered only once.
      chooser.onReceiveValue(out); chooser = null; return;
    }
    super.onActivityResult(req, res, data);
  }

  @Override protected void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    // Pairs with restoreState in onCreate so the WebView's history survives recreation.
    web.saveState(b);
  }

  @Override public boolean onKeyDown(int key, KeyEvent e) {
    // Back first steps through WebView history and leaves the activity only when there is none.
    if (key == KeyEvent.KEYCODE_BACK && web.canGoBack()) { web.goBack(); return true; }
    return super.onKeyDown(key, e);
  }

  @Override protected void onResume() {
    super.onResume();
    inForeground = true;
    web.resumeTimers();
    // Checked on every resume; the keyboard returns only once the window also has focus.
    restoreFocusedKeyboard();
  }

  @Override protected void onPause() {
    super.onPause();
    inForeground = false;
    keyboardRestorePending = false;
    web.resumeTimers();
    // Lets the page flush its state through HL.flush when that function exists; if it doesn't, the
    // expression does nothing.
    web.evaluateJavascript("window.HL && HL.flush && HL.flush()", null);
    // store the current session cookie and make sure the cookie jar hits disk
    try {
      String c = CookieManager.getInstance().getCookie(server);
      if (c != null && !c.isEmpty())
        getSharedPreferences("alvotec", MODE_PRIVATE).edit().putString("cookie", c).apply();
      CookieManager.getInstance().flush();
    } catch (Throwable ignored) {}
    // Schedules the background poll again on each pause, as onCreate does.
    NotificationJobService.schedule(this);
  }
}
