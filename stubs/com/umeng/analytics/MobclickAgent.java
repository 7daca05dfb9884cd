// Stand-in for the analytics SDK's MobclickAgent, which no registry here serves. It sends nothing
// anywhere: it logs each call with its values and records it in calls.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    /**
     * The real PageMode also has MANUAL; only AUTO exists here.
     */
    public enum PageMode { AUTO }

    public static final List<String> calls = new ArrayList<>();

    public static void setPageCollectionMode(PageMode mode) {
        record("setPageCollectionMode " + mode);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    private static void record(String call) {
        System.err.println("[stub] MobclickAgent." + call);
        calls.add(call);
    }
}
