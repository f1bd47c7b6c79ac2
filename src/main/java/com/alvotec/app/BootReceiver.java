/*
 * Hands every broadcast it receives to NotificationJobService.schedule, so the background
 * notification job is set up again.
 */
package com.alvotec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the background notification poll after the phone reboots. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    NotificationJobService.schedule(ctx);
  }
}
