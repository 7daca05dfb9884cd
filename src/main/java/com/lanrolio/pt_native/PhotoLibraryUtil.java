/*
 * Decodes image files into downscaled JPEG bytes plus their size, and writes image bytes or a
 * downloaded image into a folder under external storage, then asks the media scanner to index the
 * new file. Decoding reads each stream twice: a bounds-only pass picks a sample size, then a
 * second pass decodes pixels. Saving sniffs the first bytes to choose a suffix, picks an unused
 * date-based name in the album folder, copies the bytes there and triggers a scan. The shared
 * instance has no instance fields, so both background tasks use it.
 */
package com.lanrolio.pt_native;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

class PhotoLibraryUtil {
    private static PhotoLibraryUtil _instance = null;
    /**
     * Lazily creates the single instance; synchronized so two threads cannot both see null and
     * build two.
     */
    synchronized static PhotoLibraryUtil sharedInstance() {
        if (_instance == null) {
            _instance = new PhotoLibraryUtil();
        }
        return _instance;
    }

    HashMap<String, Object> getImageData(Context context, String path) throws IOException {
        // A null path yields null, which GetImageDataTask adds to its list as is.
        if (path == null) {
            return null;
        }
        Uri uri = Uri.fromFile(new File(path));
        return getImageDataFromUri(context, uri);
    }

    HashMap<String, Object> getImageDataFromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The bounds pass only fills outWidth and outHeight and allocates no pixels.
        opt.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, opt);
        if (input != null) {
            // A content resolver stream is not rewound here, so it is closed and a fresh one is
            // opened for the pixel pass.
            input.close();
        }
        // Targets roughly 1000 pixels on the longer side; see calculateInSampleSize for the
        // arithmetic.
        opt.inSampleSize = calculateInSampleSize(opt, 1000, 1000);
        opt.inJustDecodeBounds = false;
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, opt);
        if (input != null) {
            input.close();
        }
        if (bitmap == null) {
            // Content the decoder cannot read comes back as null, and null is returned instead of
            // a map.
            return null;
        }
        // Scale 1.0 means JPEG quality 100; width and height are read before recycle frees the
        // pixel memory.
        byte[] data = getJpegBytesFromBitmap(bitmap, 1.0);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.recycle();
        HashMap<String,Object> map = new HashMap<>();
        map.put("data", data);
        map.put("width", width);
        map.put("height", height);
        return map;
    }

    private byte[] getJpegBytesFromBitmap(Bitmap bitmap, double scale) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is scale times 100 truncated to int, so 1.0 gives 100 and 0.855 would give 85.
        bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (scale * 100), stream);
        return stream.toByteArray();
    }

    // Uses the larger of the height and width ratios against the larger requested side
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // With the 1000x1000 request, a 4000x3000 image gives a height ratio of round(3.0)=3
            // and a width ratio of round(4.0)=4, so 4 is returned and about 1000x750 is decoded; a
            // 1200x800 image enters this branch but both ratios round to 1, so it stays full size.
            int reqSize = Math.max(reqHeight, reqWidth);

            inSampleSize = Math.round((float) height
                    / reqSize);

            final int widthRatio = Math.round((float) width
                    / reqSize);

            if (inSampleSize < widthRatio) {
                inSampleSize = widthRatio;
            }

        }

        return inSampleSize;
    }

    void saveImageToLocalAlbum(Context context, byte[] data, String albumName) throws Exception {

        // The signature check closes its own stream, so a second stream over the same array is
        // used for copying.
        String imageSuffix = getImageSuffix(new ByteArrayInputStream(data));
        InputStream in = new ByteArrayInputStream(data);
        File imageFile = getImageFileName(albumName, imageSuffix);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            copyStream(in, fos);
        }
        in.close();
        // Scanning makes the new file visible to gallery apps without waiting for a full media
        // rescan.
        addFileToMediaLibrary(context, imageFile);
    }

    void saveImageToLocalAlbum(Context context, String imageUrl, String albumName) throws Exception {
        // The URL is opened twice: the first connection is read only for the signature, the second
        // is copied; a failed request or an unsupported type throws before the output file is
        // created.
        String imageSuffix = getImageSuffix(new URL(imageUrl).openStream());
        InputStream in = new URL(imageUrl).openStream();
        File imageFile = getImageFileName(albumName, imageSuffix);
        // Listing the existing variable in the resource clause closes the download stream together
        // with the file stream.
        try (in; FileOutputStream fos = new FileOutputStream(imageFile)) {
            copyStream(in, fos);
        }
        addFileToMediaLibrary(context, imageFile);

    }

    private File getImageFileName(String albumName, String imageSuffix) {
        // The album is a folder directly under the external storage root, created with any missing
        // parents when absent.
        String albumPathName = Environment.getExternalStorageDirectory() + "/" + albumName;
        File file = new File(albumPathName);
        if(!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        Calendar calendar=Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; year, month and day are joined with dashes
        // and not zero-padded.
        String datePrefix = (calendar.get(Calendar.YEAR))+"-"+(calendar.get(Calendar.MONTH) + 1)+"-"+
                (calendar.get(Calendar.DATE));
        int imageNumber = 1;
        // Probes names ending -1, -2 and so on and returns the first that does not exist; if -1
        // and -2 exist, -3 is returned.
        while (true) {
            String fileName = datePrefix + "-" + imageNumber +  imageSuffix;
            File imageFile = new File(file, fileName);
            imageNumber++;
            if (! imageFile.exists()) {
                return imageFile;
            }
        }
    }

    /**
     * Resolves the album folder the same way getImageFileName does, but returns the folder itself.
     */
    private File getAlbumPath(String albumName) {
        String albumPathName = Environment.getExternalStorageDirectory() + "/" + albumName;
        File albumPath = new File(albumPathName);
        if(!albumPath.exists() || !albumPath.isDirectory()) {
            albumPath.mkdirs();
        }
        return albumPath;
    }

    private void addFileToMediaLibrary(Context context, File file) {
        String[] filePaths = new String[] {file.getAbsolutePath()};
        // Null MIME types let the scanner infer the type from the file, and the null callback
        // means no completion notice.
        MediaScannerConnection.scanFile(context, filePaths, null, null);
    }

    // Detects the image type from the file signature in the first bytes
    private String getImageSuffix(InputStream in) throws Exception {
        // Reads at most 8 bytes; a short read leaves trailing zeros, and the longest prefix
        // checked spans only 4 bytes.
        byte[] b = new byte[8];
        in.read(b);
        in.close();
        StringBuilder signatureBuilder = new StringBuilder();
        for (byte item: b) {
            // Each byte becomes two lowercase hex digits; a negative byte formats as its unsigned
            // value, so 0xFF gives ff.
            signatureBuilder.append(String.format("%02x", item));
        }
        String signature = signatureBuilder.toString();
        if (signature.startsWith("ffd8")) {
            return ".jpg";
        }
        else if(signature.startsWith("89504e47")) {
            return ".png";
        }
        else if(signature.startsWith("47494638")) {
            return ".gif";
        }
        else if(signature.startsWith("424d")) {
            return ".bmp";
        }
        else {
            // Any other signature aborts the save before a file name is chosen.
            throw new Exception("image type not supported");
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1024-byte chunks until read reports end of stream; the caller closes both
        // streams.
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
