/*
 * Handles calls from Dart on the channel named pt_native: platform version, image picking, saving
 * an image to an album, opening a URL and reporting analytics events. Picking and saving need
 * runtime permissions, so the call and its result are stored in fields, permission is requested if
 * missing, and onRequestPermissionsResult resumes the work. Picking then continues through the
 * picker activity, onActivityResult and GetImageDataTask; saving continues through
 * SaveImageToLocalAlbumParamsTask. registerWith wires one instance as method handler and as both
 * listeners and shares the channel with PtMethodChannel.
 */
package com.lanrolio.pt_native;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lanrolio.pt_native.imagepicker.ImagePicker;
import com.lanrolio.pt_native.webview.WebViewActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;

public class PtNativePlugin implements MethodChannel.MethodCallHandler,
        PluginRegistry.RequestPermissionsResultListener,
        PluginRegistry.ActivityResultListener
{
  /// The MethodChannel for the communication between Flutter and native Android
  private MethodChannel channel;
  private Activity activity;
  private Context context;

  /**
   * These codes mark this plugin's permission and activity callbacks; any other code makes the
   * listeners return false so other plugins can handle it.
   */
  private final int PickImagePermissionRequestCode = 1001;
  private final int PickImageActivityRequestCode = 2001;
  private final int SaveImagePermissionRequestCode = 1002;

  private PtNativePlugin(Activity activity, Context context, MethodChannel channel) {
    this.activity = activity;
    this.context = context;
    this.channel = channel;
  }

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "pt_native");

    // The activity is used to request permissions and start activities, the context for permission
    // checks and decoding.
    PtNativePlugin instance = new PtNativePlugin(registrar.activity(), registrar.context(), channel);
    registrar.addRequestPermissionsResultListener(instance);
    registrar.addActivityResultListener(instance);
    channel.setMethodCallHandler(instance);

    // Lets PtApplication's lifecycle callbacks reach Dart over this same channel.
    PtMethodChannel.sharedInstance().setChannel(channel);
  }

  void invokeMethod(String method, Object arguments) {
    channel.invokeMethod(method, arguments);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    }
    else if (call.method.equals("pickImage")) {
      // check if permission will be granted
      PickImageCall = call;
      // Stored so the permission or activity callback can answer later; a second pickImage before
      // the first finishes replaces both fields.
      PickImageResult = result;
      String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
      // Indexes 0 and 1 select both entries, so picking proceeds only when storage and camera are
      // both granted.
      if (checkPermissions(permissions, new int[]{0, 1})) {
        permissionGrantedAndPickImage();
      }
      else {
        ActivityCompat.requestPermissions(activity,permissions, PickImagePermissionRequestCode);
      }
    }
    else if (call.method.equals("saveImageToAlbum")) {
      SaveImageCall = call;
      SaveImageResult = result;
      String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
      if (checkPermissions(permissions, new int[]{0})) {
        permissionGrantedAndSaveImage();
      }
      else {
        ActivityCompat.requestPermissions(activity,permissions, SaveImagePermissionRequestCode);
      }
    }
    else if (call.method.equals("openUrlInWebView")) {
      // The URL is passed unchanged as an extra; the result is answered once the activity is
      // started, not when it closes.
      String url = call.argument("url");
      activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("url", url));
      result.success(null);
    }
    else if (call.method.equals("openUrlInBrowser")) {
        Uri uri = Uri.parse(call.argument("url"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Hands the URI to whichever app handles ACTION_VIEW; if none does, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(intent);
        result.success(null);
    }
    else if (call.method.equals("reportEvent")) {
      String eventId = call.argument("eventId");
      String label = call.argument("label");
      // ReportEventUtil replaces a null or empty label with "1".
      ReportEventUtil.sharedInstance().reportEvent(context, eventId, label);
      result.success(null);
    }
    else {
      System.err.println("[FN java] FlutterMethodNotImplemented");
      result.notImplemented();
    }
  }

  /**
   * Checks only the permissions whose positions appear in permissionIndexes and returns false at
   * the first one not granted; an empty index array returns true.
   */
  private boolean checkPermissions(String[] permissions, int[] permissionIndexes) {
    for (int i =0 ; i < permissionIndexes.length; i++) {
      if (ActivityCompat.checkSelfPermission(context, permissions[permissionIndexes[i]]) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private MethodCall PickImageCall = null;
  private MethodChannel.Result PickImageResult = null;

  private void permissionGrantedAndPickImage() {
    // Both arguments must be present, because unboxing a missing argument throws.
    boolean crop = PickImageCall.argument("crop");
    int maxCount = PickImageCall.argument("maxCount");
    // Zero or negative counts become 1, so the picker allows at least one image.
    if (maxCount <= 0) {
        maxCount = 1;
    }
    // Launched with PickImageActivityRequestCode, so the selection comes back through
    // onActivityResult.
    ImagePicker.getInstance()
            .setTitle("相册")//设置标题
            .showCamera(true)//设置是否显示拍照按钮
            .showImage(true)//设置是否展示图片
            .showVideo(false)//设置是否展示视频
            .setCrop(crop)//设置是否裁剪
            .setMaxCount(maxCount)//最多选择多少张
            .setImageLoader(new GlideLoader(context))//设置自定义图片加载器
            .start(activity, PickImageActivityRequestCode);
  }

  private MethodCall SaveImageCall = null;
  private MethodChannel.Result SaveImageResult = null;

  private void permissionGrantedAndSaveImage() {
    String albumName = SaveImageCall.argument("album");
    byte[] data = SaveImageCall.argument("data");
    String url = SaveImageCall.argument("url");
    SaveImageToLocalAlbumParams params;
    // Bytes take priority when both data and url are given; with neither, 0 is answered at once
    // and no task starts.
    if (data != null) {
        params = new SaveImageToLocalAlbumParams(context, data, null, albumName, SaveImageResult);
    }
    else if (url != null) {
        params = new SaveImageToLocalAlbumParams(context, null, url, albumName, SaveImageResult);
    }
    else {
        SaveImageResult.success(0);
        return;
    }
    // The task answers SaveImageResult with 1 on success or 0 on failure.
    new SaveImageToLocalAlbumParamsTask().execute(params);
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    System.err.println("[FN java] onRequestPermissionsResult, code " + requestCode);
    switch (requestCode) {
      case PickImagePermissionRequestCode:{
        try {
          // Requires exactly two results, matching the two permissions requested in onMethodCall,
          // and both granted.
          if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            permissionGrantedAndPickImage();
          }
          else {
            // permission denied or canceled, return null
            PickImageResult.success(null);
          }
        }
        catch (Exception e) {
          // Exceptions while resuming the work, such as a missing argument, are only logged here.
          System.err.println("[FN java] request permission callback error");
        }
      }
      break;
    case SaveImagePermissionRequestCode:{
      try {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          permissionGrantedAndSaveImage();
        }
        else {
          // permission denied or canceled, return -1
          SaveImageResult.success(-1);
        }
      }
      catch (Exception e) {
        System.err.println("[FN java] request permission callback error");
      }
    }
      default:
        break;
    }
    // True only for this plugin's codes, telling the registrar the event was handled.
    return requestCode == PickImagePermissionRequestCode || requestCode == SaveImagePermissionRequestCode;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PickImageActivityRequestCode && resultCode == Activity.RESULT_OK) {
      // select img ok, return paths
      ArrayList<String> pathList = data.getStringArrayListExtra("selectItems");
      // The task decodes each selected path and answers PickImageResult with the list of image
      // maps.
      GetImageDataParams params = new GetImageDataParams(context, pathList, PickImageResult);
      new GetImageDataTask().execute(params);
    }
    else if (requestCode == PickImageActivityRequestCode) {
      // picker canceled, return null
      PickImageResult.success(null);
    }
    // Any other request code is left for other listeners.
    return requestCode == PickImageActivityRequestCode;
  }
}
