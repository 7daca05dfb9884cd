/*
 * Runs one plugin call end to end from system properties: media lists files to register as images,
 * deny makes the permission prompt fail, and method and args choose the channel call. Host takes
 * the plugin's registration and keeps its handler and listeners, which run uses to send the call,
 * answer any permission prompt, bring up any screen the plugin starts and forward that screen's
 * result. await then turns the main looper until the reply arrives, and describe prints it.
 * PtNativePluginTest reuses Host, await, find and insertMedia.
 */
package com.lanrolio.pt_native;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.android.providers.media.MediaProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Plays the Flutter host and the Dart caller under Robolectric, which starts the app from its
 * manifest: sends the one channel call given on the command line (README.md), forwards permission
 * and activity results to the plugin as Flutter's embedding does, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * A sentinel distinct from null, since null is a real reply, e.g. from a cancelled pick; await
     * compares it by identity.
     */
    static final Object NO_REPLY = "no reply";
    /**
     * All three are granted before the call unless deny is set.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** The Flutter host of this one plugin: its registrar and its channel's messenger. */
    static class Host implements PluginRegistry.Registrar, BinaryMessenger {
        final Activity activity;
        /**
         * Records each call the plugin sends to Dart as "method arguments", in order.
         */
        final List<String> toDart = new ArrayList<>();
        /**
         * Only the last listener registered of each kind is kept, as each add overwrites the
         * field.
         */
        PluginRegistry.RequestPermissionsResultListener permissionListener;
        PluginRegistry.ActivityResultListener activityListener;
        String channel;
        MethodChannel.MethodCallHandler handler;

        Host(Activity activity) {
            this.activity = activity;
            // Registering in the constructor means handler and channel are set before any call().
            PtNativePlugin.registerWith(this);
        }

        @Override public BinaryMessenger messenger() { return this; }
        @Override public Activity activity() { return activity; }
        @Override public Context context() { return activity.getApplicationContext(); }
        @Override public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) { permissionListener = l; }
        @Override public void addActivityResultListener(PluginRegistry.ActivityResultListener l) { activityListener = l; }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            this.channel = channel;
            this.handler = handler;
        }

        @Override
        public void send(String channel, MethodCall call) {
            System.out.println("to Dart on " + channel + ": " + call.method + " " + call.arguments);
            toDart.add(call.method + " " + call.arguments);
        }

        /** Sends a call as Dart does; the array holds the reply once it comes. */
        Object[] call(String method, Map<String, Object> arguments) {
            // The plugin may reply later through the main looper, so the array is returned for
            // await to poll.
            Object[] reply = {NO_REPLY};
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override public void success(Object result) { reply[0] = result; }
                @Override public void notImplemented() { reply[0] = "not implemented"; }
            });
            return reply;
        }

        /** Answers the last permission prompt with a denial. */
        void deny() {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Every requested permission gets PERMISSION_DENIED, and the prompt's own request code
            // is passed back so the plugin matches it; a prompt must exist, as request is used
            // without a check.
            int[] denied = new int[request.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            permissionListener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        }

        /** Brings up the app's activity that an intent names, as Android would. */
        Activity bringUp(Intent intent) throws ClassNotFoundException {
            // The intent must name its component explicitly, and that class must be an Activity,
            // else asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume, so the screen's views exist when this
            // returns.
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        /** Hands a finished screen's result to the plugin. */
        void forwardResult(int requestCode, Activity screen) {
            // The code and intent are whatever the screen passed to setResult.
            activityListener.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    /** Runs the main looper, as Android does, until the reply comes or about two seconds pass. */
    static Object await(Object[] reply) throws InterruptedException {
        // Up to 200 passes of about 10 ms each; every idle runs the tasks queued on the main
        // looper, where replies posted from other threads land. If none comes, NO_REPLY is
        // returned.
        for (int i = 0; i < 200 && reply[0] == NO_REPLY; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply[0];
    }

    /**
     * Depth-first search that returns the first view of the type, checking the view itself before
     * its children; null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Goes through the content resolver to the provider registered for the media authority, always
     * into the images collection.
     */
    static void insertMedia(String path, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The reply as Dart would see it, with byte arrays shown by their length. */
    private static Object describe(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Example::describe).collect(Collectors.toList());
        }
        if (value instanceof Map) {
            // Copied so that replacing values does not change the reply itself.
            Map<Object, Object> map = new HashMap<>((Map<?, ?>) value);
            map.replaceAll((key, item) -> describe(item));
            return map;
        }
        return value;
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String[] media = System.getProperty("media", "").split(",");
        for (int i = 0; i < media.length; i++) {
            if (!media[i].isEmpty()) {
                // Later entries get later dates, one second apart, so with media=a.png,b.png the
                // picker lists b.png before a.png.
                insertMedia(Paths.get(media[i]).toAbsolutePath().toString(), System.currentTimeMillis() / 1000 + i);
            }
        }
        // A bare Activity is the plugin's host screen; its shadow records the permission prompts
        // and started intents checked below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host(activity);
        boolean deny = Boolean.getBoolean("deny");
        if (!deny) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        JSONObject json = new JSONObject(System.getProperty("args", "{}"));
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A data value is a file path whose bytes are sent, as saveImageToAlbum takes raw
            // bytes; other values pass unchanged.
            arguments.put(key, key.equals("data") ? Files.readAllBytes(Paths.get(json.getString(key))) : json.get(key));
        }
        String method = System.getProperty("method", "getPlatformVersion");
        System.out.println("Dart calls " + method + " " + json);
        Object[] reply = host.call(method, arguments);
        // Only a call that actually prompted gets a denial.
        if (deny && shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("permission prompt answered: denied");
            host.deny();
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            System.out.println("started " + started.intent);
            // Intents without a component, such as a browser view, are only printed, since no app
            // screen here handles them.
            if (started.intent.getComponent() != null) {
                Activity screen = host.bringUp(started.intent);
                System.out.println("it shows: " + screen.getTitle());
                WebView webView = find(screen.getWindow().getDecorView(), WebView.class);
                AdapterView<?> grid = find(screen.getWindow().getDecorView(), AdapterView.class);
                for (int i = 0; grid != null && i < grid.getCount(); i++) {
                    System.out.println("  cell " + i + ": " + grid.getItemAtPosition(i));
                }
                if (webView != null) {
                    System.out.println("  WebView loaded " + shadowOf(webView).getLastLoadedUrl());
                }
                // Only a screen that finished during setup has a result to forward; one still
                // waiting for input, such as the picker, sends none, so await below runs its two
                // seconds and prints no reply.
                if (screen.isFinishing()) {
                    host.forwardResult(started.requestCode, screen);
                }
            }
        }
        System.out.println("reply: " + describe(await(reply)));
    }
}
