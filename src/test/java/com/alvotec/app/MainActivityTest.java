package com.alvotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  static WebView webOf(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void launcherOpensHomePageAndSchedulesPoll() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked") Class<? extends Activity> cls =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity a = Robolectric.buildActivity(cls, launch).setup().get();

    assertEquals("http://localhost:8080/", shadowOf(webOf(a)).getLastLoadedUrl());
    assertEquals("http://localhost:8080", app.getSharedPreferences("alvotec", 0).getString("server", ""));
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(701));
  }
}
