/*
 * Loads picked image files off the main thread and answers the pending Flutter call with their
 * data. doInBackground reads everything from the first params object and decodes each path through
 * the shared PhotoLibraryUtil. onPostExecute, which AsyncTask runs on the main thread, passes the
 * finished list to success.
 */
package com.lanrolio.pt_native;

import android.content.Context;
import android.os.AsyncTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class GetImageDataTask extends AsyncTask<GetImageDataParams, Void, ArrayList<HashMap<String, Object>>> {

    private MethodChannel.Result result;

    @Override
    protected ArrayList<HashMap<String, Object>> doInBackground(GetImageDataParams... params) {

        ArrayList<String> pathList = params[0].pathList;
        Context context = params[0].context;
        // Kept in a field because onPostExecute receives only the list.
        this.result = params[0].result;

        PhotoLibraryUtil photoLibraryUtil = PhotoLibraryUtil.sharedInstance();
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i< pathList.size(); i++) {
            try {
                // A file that throws IOException is skipped, so the list can be shorter than
                // pathList; a null path or an undecodable file adds a null entry instead.
                list.add(photoLibraryUtil.getImageData(context, pathList.get(i)));
            }
            catch (IOException e) {
                System.err.println("[FN] get image data fail");
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {

        if (this.result != null) {
            this.result.success(list);
        }

    }
}
