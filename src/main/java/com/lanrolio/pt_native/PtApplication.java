/*
 * Application subclass that, at process start, begins Flutter's native initialization, sets up the
 * analytics service and forwards each activity pause and resume to Dart through the shared
 * PtMethodChannel. Those forwards are dropped until plugin registration has given PtMethodChannel
 * its channel.
 */
package com.lanrolio.pt_native;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.CallSuper;

import io.flutter.view.FlutterMain;

public class PtApplication extends Application {
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Starting here begins loading Flutter's native resources before any activity needs them.
        FlutterMain.startInitialization(this);
        ReportEventUtil.sharedInstance().initManService(this);
        // Tells Dart when an activity of the app pauses or resumes.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityPaused(Activity activity) { PtMethodChannel.sharedInstance().onPause(); }
            @Override public void onActivityResumed(Activity activity) { PtMethodChannel.sharedInstance().onResume(); }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
