/*
 * Wraps the analytics SDK: initManService configures it once at application start, and reportEvent
 * records a named event with a label for calls arriving from Dart.
 */
package com.lanrolio.pt_native;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

class ReportEventUtil {
    private static ReportEventUtil _instance = null;
    synchronized static ReportEventUtil sharedInstance() {
        if (_instance == null) {
            _instance = new ReportEventUtil();
        }
        return _instance;
    }

    void initManService(Context context) {
        System.err.println("[FN] init umeng analysis");
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "Android", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setProcessEvent(true);
    }

    void reportEvent(Context context, String eventId, String label) {
        // A null or empty label becomes "1", so every event is sent with a non-empty label.
        if (label == null || label.length() == 0) {
            label = "1";
        }
        MobclickAgent.onEvent(context, eventId, label);
    }

}
