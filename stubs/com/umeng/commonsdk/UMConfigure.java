// Stand-in for the analytics SDK's UMConfigure, which no registry here serves. It sends nothing
// anywhere: it logs each call with its values and records it in calls.
package com.umeng.commonsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        record("init " + appKey + " " + channel + " " + deviceType + " " + pushSecret);
    }

    public static void setProcessEvent(boolean enabled) {
        record("setProcessEvent " + enabled);
    }

    private static void record(String call) {
        System.err.println("[stub] UMConfigure." + call);
        calls.add(call);
    }
}
