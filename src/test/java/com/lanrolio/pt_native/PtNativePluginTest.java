/*
 * Checks each channel method through Example.Host, with Robolectric playing Android. Before each
 * test, setUp registers the media provider, grants all permissions and creates a bare host
 * Activity and its Host. Picker tests must call openPicker before pickerReply, because openPicker
 * stores the pending reply and the started intent in fields that pickerReply reads. image both
 * writes a test image and registers it in the images collection, which sets the picker's order.
 */
package com.lanrolio.pt_native;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.android.providers.media.MediaProvider;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.view.FlutterMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PtNativePluginTest {
    /**
     * Drives the host Activity's lifecycle in lifecycleAndNotificationsReachDart.
     */
    private ActivityController<Activity> controller;
    private Example.Host host;
    private ShadowActivity.IntentForResult started;
    private Object[] pickReply;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Example.PERMISSIONS);
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The Host is built after setup() has already resumed the activity, so toDart starts
        // empty.
        host = new Example.Host(controller.get());
    }

    /**
     * Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
     * each key must be a String.
     */
    private Object[] send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return host.call(method, arguments);
    }

    /**
     * Suits methods that reply without a screen or prompt; waits about two seconds at most.
     */
    private Object call(String method, Object... keysAndValues) throws InterruptedException {
        return Example.await(send(method, keysAndValues));
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = File.createTempFile("image", null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        // The date adds the width to the file's modification second, so wider images count as
        // newer and come first in the picker: 2400 before 300 before 100.
        Example.insertMedia(file.getPath(), file.lastModified() / 1000 + width);
        return Files.readAllBytes(file.toPath());
    }

    /** Sends pickImage, brings up the picker it starts and taps the given cells. */
    private Activity openPicker(boolean crop, int maxCount, int... taps) throws Exception {
        // pickImage replies only after the picker's result is forwarded, so pickReply stays
        // pending here.
        pickReply = send("pickImage", "crop", crop, "maxCount", maxCount);
        started = shadowOf(controller.get()).getNextStartedActivityForResult();
        Activity picker = host.bringUp(started.intent);
        for (int position : taps) {
            // The clicked view is null, which onCellClick never reads; position and id are both
            // the cell index.
            Example.find(picker.getWindow().getDecorView(), GridView.class).performItemClick(null, position, position);
        }
        return picker;
    }

    /** Taps 确定 if asked, forwards the picker's result and returns the reply. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> pickerReply(Activity picker, boolean confirm) throws Exception {
        if (confirm) {
            // The first Button in the tree is the confirm button, as grid cells are plain
            // ImageView and TextView.
            Example.find(picker.getWindow().getDecorView(), Button.class).performClick();
        }
        // The plugin learns of the picker's result only through the listener the Host holds.
        host.forwardResult(started.requestCode, picker);
        return (List<Map<String, Object>>) Example.await(pickReply);
    }

    @Test
    public void appStartInitialisesFlutterAndAnalytics() {
        // Starting the application from its manifest must already have run these initialisation
        // calls; the last two checks look for them as strings in each class's calls list.
        assertSame(RuntimeEnvironment.getApplication(), FlutterMain.initialized);
        assertTrue(UMConfigure.calls.contains("init YOUR_UMENG_APP_KEY Android 1 null"));
        assertTrue(MobclickAgent.calls.contains("setPageCollectionMode AUTO"));
    }

    @Test
    public void registrationAnswersOnTheChannel() throws Exception {
        assertEquals("pt_native", host.channel);
        assertEquals("Android 15", call("getPlatformVersion"));
        // A method the plugin does not know answers notImplemented, which Host.call records as
        // that text.
        assertEquals("not implemented", call("unknown"));
    }

    @Test
    public void saveImageToAlbumSavesBytesAndUrls() throws Exception {
        // Bytes of a 20x10 PNG; image also registers the file as media, which this test does not
        // use.
        byte[] png = image(20, 10, Bitmap.CompressFormat.PNG);
        File jpeg = File.createTempFile("image", null);
        Files.write(jpeg.toPath(), image(30, 10, Bitmap.CompressFormat.JPEG));
        assertEquals(1, call("saveImageToAlbum", "album", "Pt", "data", png));
        assertEquals(1, call("saveImageToAlbum", "album", "Pt", "data", png));
        // A file: URL is saved as well as raw bytes.
        assertEquals(1, call("saveImageToAlbum", "album", "Pt", "url", jpeg.toURI().toString()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pt").listFiles();
        Arrays.sort(saved);
        // Three files result; sorted by path, the first ends in -1.jpg and the third in -2.png,
        // and the third holds the PNG bytes unchanged.
        assertTrue(saved[0].getName().endsWith("-1.jpg") && saved[2].getName().endsWith("-2.png"));
        assertArrayEquals(png, Files.readAllBytes(saved[2].toPath()));
    }

    @Test
    public void saveImageToAlbumRepliesZeroWhenNothingIsSaved() throws Exception {
        // No data or url, and bytes that are not an image, both save nothing and reply 0.
        assertEquals(0, call("saveImageToAlbum", "album", "Pt"));
        assertEquals(0, call("saveImageToAlbum", "album", "Pt", "data", "text".getBytes()));
    }

    @Test
    public void deniedPermissionsReplyMinusOneForSaveAndNullForPick() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Example.PERMISSIONS);
        Object[] save = send("saveImageToAlbum", "album", "Pt", "data", new byte[]{1});
        // Each deny answers the prompt the preceding send raised, so it must follow that send.
        host.deny();
        Object[] pick = send("pickImage", "crop", false, "maxCount", 1);
        host.deny();
        assertEquals(-1, Example.await(save));
        // A refused save replies -1 while a refused pick replies null.
        assertNull(Example.await(pick));
    }

    @Test
    public void cancelledPickerRepliesNullAndOtherPluginsResultsPassOn() throws Exception {
        Activity picker = openPicker(false, 1);
        // Back finishes the picker with the default cancelled result, which the plugin answers
        // with null.
        picker.onBackPressed();
        assertNull(pickerReply(picker, false));
        // Request code 1 is not claimed by the plugin, so both listeners return false and leave
        // such results to other plugins.
        assertFalse(host.activityListener.onActivityResult(1, Activity.RESULT_OK, null));
        assertFalse(host.permissionListener.onRequestPermissionsResult(1, new String[0], new int[0]));
    }

    @Test
    public void openUrlInBrowserStartsTheViewIntent() {
        send("openUrlInBrowser", "url", "https://example.org/b");
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/b", intent.getDataString());
    }

    @Test
    public void openUrlInWebViewLoadsTheUrl() throws Exception {
        send("openUrlInWebView", "url", "https://example.org/a");
        // bringUp runs the screen through resume, by which point its onCreate has called loadUrl.
        Activity screen = host.bringUp(shadowOf(controller.get()).getNextStartedActivity());
        WebView webView = Example.find(screen.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void reportEventSendsAnEmptyLabelAsOne() {
        send("reportEvent", "eventId", "share", "label", "");
        send("reportEvent", "eventId", "open", "label", "home");
        List<String> calls = MobclickAgent.calls;
        // Only the last two recorded calls are compared, as the list also holds calls made at
        // start-up.
        assertEquals(Arrays.asList("onEvent share 1", "onEvent open home"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void lifecycleAndNotificationsReachDart() {
        // Pausing then resuming sends onPause and onResume to Dart with null arguments.
        controller.pause().resume();
        PtMethodChannel.sharedInstance().onNotification(new HashMap<>(Map.of("id", 7)));
        // Once the channel is cleared, onPause sends nothing, which is why toDart ends at the
        // notification.
        PtMethodChannel.sharedInstance().setChannel(null);
        PtMethodChannel.sharedInstance().onPause();
        assertEquals(Arrays.asList("onPause null", "onResume null", "onNotification {id=7}"), host.toDart);
    }

    @Test
    public void pickImageReturnsTheTappedImagesInOrderDownsampled() throws Exception {
        // Made oldest to newest by date.
        image(100, 50, Bitmap.CompressFormat.PNG);
        image(300, 200, Bitmap.CompressFormat.PNG);
        image(2400, 1200, Bitmap.CompressFormat.PNG);
        // Cell 0 is the camera, then the newest first: 2400x1200, 300x200, 100x50.
        Activity picker = openPicker(false, 2, 3, 2, 2, 1, 2);
        // The fifth tap, on the 300x200 cell, is refused because two images are already selected.
        assertEquals("最多选择2张", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> images = pickerReply(picker, true);
        assertEquals(2, images.size());
        // Tap order is kept: first the 100x50 image, unchanged in size.
        assertEquals(Arrays.asList(100, 50), Arrays.asList(images.get(0).get("width"), images.get(0).get("height")));
        // The 2400x1200 image comes back halved to 1200x600.
        assertEquals(Arrays.asList(1200, 600), Arrays.asList(images.get(1).get("width"), images.get(1).get("height")));
        // 0xff is the first byte of any JPEG, so the returned data is JPEG although the source was
        // PNG.
        assertEquals((byte) 0xff, ((byte[]) images.get(1).get("data"))[0]);
    }

    @Test
    public void pickImageWithCropReturnsASquare() throws Exception {
        image(2400, 1200, Bitmap.CompressFormat.PNG);
        // maxCount 1 and a tap on cell 1, the only image after the camera cell; cropToSquare cuts
        // the centred 1200x1200 square starting at x 600.
        Map<String, Object> image = pickerReply(openPicker(true, 1, 1), true).get(0);
        assertEquals(Arrays.asList(1200, 1200), Arrays.asList(image.get("width"), image.get("height")));
    }

    @Test
    public void pickImageCameraCellReturnsTheCapturedPhoto() throws Exception {
        Activity picker = openPicker(false, 1, 0);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Plays the camera app.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI is the row the picker inserted, which the media provider gave a file
        // under Pictures; openOutputStream writes to that file.
        try (OutputStream out = picker.getContentResolver().openOutputStream(output)) {
            out.write(image(640, 480, Bitmap.CompressFormat.JPEG));
        }
        // Delivers RESULT_OK to the picker's onActivityResult, which looks up that row's path and
        // finishes with it alone.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // No confirm tap is needed, as the capture finishes the picker itself.
        assertEquals(480, pickerReply(picker, false).get(0).get("height"));
    }
}
