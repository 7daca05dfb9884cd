/*
 * Saves an image to an album off the main thread and answers the pending Flutter call with a
 * status. doInBackground uses the bytes when present, otherwise the URL, returning 1 on success
 * and 0 if saving throws or neither is set. onPostExecute runs on the main thread and passes that
 * number to success.
 */
package com.lanrolio.pt_native;

import android.content.Context;
import android.os.AsyncTask;

import io.flutter.plugin.common.MethodChannel;

class SaveImageToLocalAlbumParamsTask extends AsyncTask<SaveImageToLocalAlbumParams, Void, Integer> {

    private MethodChannel.Result result;

    @Override
    protected Integer doInBackground(SaveImageToLocalAlbumParams... params) {

        byte[] data = params[0].data;
        String url = params[0].url;
        String albumName = params[0].album;
        Context context = params[0].context;
        // Kept for onPostExecute, which receives only the status.
        this.result = params[0].result;
        PhotoLibraryUtil photoLibraryUtil = PhotoLibraryUtil.sharedInstance();
        int returnValue = 0;
        try {
            if (data != null) {
                photoLibraryUtil.saveImageToLocalAlbum(context, data, albumName);
                returnValue = 1;
            }
            else if (url != null) {
                photoLibraryUtil.saveImageToLocalAlbum(context, url, albumName);
                returnValue = 1;
            }
        }
        catch (Exception e) {
            System.err.println("[FN] save image fail: "+e.getMessage());
        }
        return returnValue;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (this.result != null) {
            this.result.success(result);
        }

    }
}
