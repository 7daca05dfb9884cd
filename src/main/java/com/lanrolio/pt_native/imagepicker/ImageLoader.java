/*
 * Called by the picker's grid adapter for every media cell it builds, with that cell's file path.
 */
package com.lanrolio.pt_native.imagepicker;

import android.widget.ImageView;

/**
 * Shows a media file's thumbnail in a cell of the picker screen.
 */
public interface ImageLoader {
    void loadImage(String path, ImageView imageView);
}
