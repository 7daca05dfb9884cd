/*
 * Adapts Glide to the picker's ImageLoader: each call loads the file at path into the given cell
 * view, centre-cropped to fill it, using the context given at construction.
 */
package com.lanrolio.pt_native;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanrolio.pt_native.imagepicker.ImageLoader;

/**
 * Loads the picker's thumbnails with Glide.
 */
class GlideLoader implements ImageLoader {
    private final Context context;

    GlideLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadImage(String path, ImageView imageView) {
        Glide.with(context).load(path).centerCrop().into(imageView);
    }
}
