/*
 * A bound service whose only job is to hand every client the same ChannelData binder, created with
 * the service; onCreate and onBind only log entry.
 */
package com.telritra.quickbrowser.download;

import androidx.annotation.Nullable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ui.core.ipc.ChannelData;
import app.ui.core.util.Logger;

public class DownloadService extends Service {

    public ChannelData binder = new ChannelData();

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Logger.debug("in");
        return binder.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("in");
    }
}
