package com.lanrolio.pt_native;

import android.app.Application;

import androidx.annotation.CallSuper;

import io.flutter.view.FlutterMain;

public class PtApplication extends Application {
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Flutter is initialized first, then analytics, at process start before any activity
        // exists.
        FlutterMain.startInitialization(this);
        ReportEventUtil.sharedInstance().initManService(this);
    }
}
