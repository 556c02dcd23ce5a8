/*
 * Application entry point. It initializes developer options before the base onCreate, loads the
 * permission notice strings that getPermissionMessage serves, and on Android O and later registers
 * two low-importance notification channels, service and others.
 */
package com.belrobex.dixim.android.dmp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.belrobex.dixim.android.definitions.BaseApplication;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.PermissionMessageProvider;

import java.util.Map;

/**
 * AndroidアプリケーションのEntryPointを定義します.
 */
public class DmpApplication extends BaseApplication
    implements PermissionMessageProvider
{

  private void createNotificationChannels()
  {
    // Notification channels exist only from API 26 (O), so earlier versions return at once. Only
    // the service channel hides its badge.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return;

    String id = "service";
    NotificationChannel channel =
        new NotificationChannel(id, 
            getString(AppResources.string.notification_channel_service),
            NotificationManager.IMPORTANCE_LOW);
    channel.setShowBadge(false);
    NotificationManager nMgr = getSystemService(NotificationManager.class);
    nMgr.createNotificationChannel(channel);
    id = "others";
    channel = new NotificationChannel(id,
        getString(AppResources.string.notification_channel_others),
        NotificationManager.IMPORTANCE_LOW);
    nMgr.createNotificationChannel(channel);
  }

  private Map<String, String> permissionMessages;

  @Override
  public String getPermissionMessage(String permission)
  {
    // Map.get returns null when a permission has no notice string; the map is filled only in
    // onCreate.
    return permissionMessages.get(permission);
  }

  @Override
  public void onCreate()
  {
    // DeveloperOption is initialized first, so the debug log call just below and everything after
    // it can use it.
    DeveloperOption.initialize(this);
    DeveloperOption.DebugLog("Application", "Application onCreate");
    super.onCreate();
    permissionMessages = PermissionNoticeStrings.getNoticeStrings(this);
    createNotificationChannels();
  }
}
