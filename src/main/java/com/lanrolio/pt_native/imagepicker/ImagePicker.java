/*
 * A single shared ImagePicker carries settings from the caller to the picker screen. The caller
 * chains setters on getInstance() and then calls start, and ImagePickerActivity reads the same
 * instance's fields when it is created, because start puts nothing but the target class in the
 * intent.
 */
package com.lanrolio.pt_native.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds the picker settings, which ImagePickerActivity reads, and opens the picker screen. The
 * activity answers RESULT_OK with the picked file paths in the "selectItems" extra.
 */
public class ImagePicker {
    private static ImagePicker _instance = null;
    /**
     * Settings stay on this one instance from one start to the next, so each caller must set every
     * option it relies on rather than expect defaults.
     */
    public synchronized static ImagePicker getInstance() {
        if (_instance == null) {
            _instance = new ImagePicker();
        }
        return _instance;
    }

    String title;
    boolean showCamera;
    boolean showImage;
    boolean showVideo;
    boolean crop;
    /**
     * Default of one selection; at zero or below no media cell can be selected, since the picker
     * refuses a tap once the selection size reaches this count.
     */
    int maxCount = 1;
    /**
     * Must be set before start whenever images or videos are shown, as every media cell calls it.
     */
    ImageLoader imageLoader;

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public ImagePicker setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }

    public ImagePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), requestCode);
    }
}
