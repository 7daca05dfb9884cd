// Stand-in for Flutter's FlutterMain, which no registry here serves. There is no engine to load: it
// records the context it was started with and logs the call.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    public static Context initialized;

    /**
     * Flutter's requires the main thread; unchecked here.
     */
    public static void startInitialization(Context context) {
        System.err.println("[stub] FlutterMain.startInitialization " + context);
        initialized = context;
    }
}
