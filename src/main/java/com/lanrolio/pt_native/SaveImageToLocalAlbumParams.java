/*
 * Carries everything SaveImageToLocalAlbumParamsTask needs: image bytes or a URL, the album folder
 * name, and the pending Flutter result to answer.
 */
package com.lanrolio.pt_native;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

class SaveImageToLocalAlbumParams {
    Context context;
    byte[] data;
    String url;
    String album;
    MethodChannel.Result result;

    SaveImageToLocalAlbumParams(Context context, byte[] data, String url, String album, MethodChannel.Result result) {
        this.context = context;
        this.data = data;
        this.url = url;
        this.album = album;
        this.result = result;
    }

}
