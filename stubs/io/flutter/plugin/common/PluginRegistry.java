// Stand-in for Flutter's PluginRegistry, which no registry here serves: what the host hands a plugin
// at registration, and the listeners it forwards permission and activity results to.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();

        Context context();

        void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

        void addActivityResultListener(ActivityResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
