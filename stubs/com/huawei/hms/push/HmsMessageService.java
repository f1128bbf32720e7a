/*
 * Plain stand-in for Huawei HMS Push (com.huawei.hms.push), which no public registry serves here.
 * Only the members the app calls: the push kit delivers new tokens and messages to this service.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
