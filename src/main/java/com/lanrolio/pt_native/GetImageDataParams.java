/*
 * Bundles the context, image file paths and pending Flutter result that PtNativePlugin hands to
 * GetImageDataTask as its single execute argument.
 */
package com.lanrolio.pt_native;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

class GetImageDataParams {
    Context context;
    ArrayList<String> pathList;
    MethodChannel.Result result;

    GetImageDataParams(Context context, ArrayList<String> pathList, MethodChannel.Result result) {
        this.context = context;
        this.pathList = pathList;
        this.result = result;
    }
}
