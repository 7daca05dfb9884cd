/*
 * Process-wide holder for the plugin's channel that lets native code outside the plugin send
 * events to Dart. setChannel is called during plugin registration; until then every event is
 * dropped silently.
 */
package com.lanrolio.pt_native;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

class PtMethodChannel {
    private static PtMethodChannel _instance = null;
    synchronized static PtMethodChannel sharedInstance() {
        if (_instance == null) {
            _instance = new PtMethodChannel();
        }
        return _instance;
    }

    private MethodChannel _channel;

    void setChannel(MethodChannel channel) {
        _channel = channel;
    }

    private void invokeMethod(String method, Object arguments) {
        if (_channel == null) {
            return;
        }
        _channel.invokeMethod(method, arguments);

    }

    void onNotification(HashMap<String,Object> result) {
        // Calls go through sharedInstance, so they reach the registered channel even if made on
        // another instance.
        sharedInstance().invokeMethod("onNotification", result);
    }
    
    void onPause() {
        sharedInstance().invokeMethod("onPause", null);
    }

    void onResume() {
        sharedInstance().invokeMethod("onResume", null);
    }
}
