/*
 * Builds the grid's cell list from MediaStore, tracks the user's taps and returns the chosen file
 * paths to the caller. onCreate reads the shared ImagePicker settings, fills cells from the image
 * and video collections and sorts them by DATE_ADDED. CellAdapter draws cells from that list and
 * from selectItems, and onCellClick updates selectItems and redraws. Both the confirm button and a
 * successful camera capture end in finishWith, which applies the optional square crop before
 * setting the result.
 */
package com.lanrolio.pt_native.imagepicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The picker screen: a camera cell if shown, then the device's media, newest first. 确定 answers
 * RESULT_OK with the paths selected, in the order tapped, in "selectItems".
 */
public class ImagePickerActivity extends Activity {
    private static final int CameraRequestCode = 3001;

    private final ImagePicker picker = ImagePicker.getInstance();
    private final ArrayList<String> cells = new ArrayList<>();
    private final ArrayList<String> selectItems = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Set when the camera cell is tapped and read back in onActivityResult to find the captured
     * photo's file.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(picker.title);
        // Maps each path to its DATE_ADDED seconds so the sort below can compare images and videos
        // that come from separate queries.
        HashMap<String, Long> dateAdded = new HashMap<>();
        if (picker.showImage) {
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dateAdded);
        }
        if (picker.showVideo) {
            addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dateAdded);
        }
        // Sorts newest first: dates 100, 300 and 200 give the order 300, 200, 100. It runs before
        // the camera cell is added, as that cell has no date and must stay at position 0.
        cells.sort((a, b) -> Long.compare(dateAdded.get(b), dateAdded.get(a)));
        if (picker.showCamera) {
            cells.add(0, "拍照");
        }

        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setAdapter(adapter = new CellAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> onCellClick(position));
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> finishWith(selectItems));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the grid take all the height the button leaves.
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(ok);
        setContentView(root);
    }

    private void addMedia(Uri collection, HashMap<String, Long> dateAdded) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null, null)) {
            // A null cursor adds nothing; try-with-resources skips closing a null resource.
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is DATA and column 1 DATE_ADDED, following the projection order.
                cells.add(cursor.getString(0));
                dateAdded.put(cursor.getString(0), cursor.getLong(1));
            }
        }
    }

    private void onCellClick(int position) {
        if (picker.showCamera && position == 0) {
            // The camera app writes the photo to a new media entry.
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The picker stays open; onActivityResult finishes it once the camera returns
            // RESULT_OK.
            startActivityForResult(intent, CameraRequestCode);
            return;
        }
        String path = cells.get(position);
        // A tap on a selected path removes it; otherwise the path is appended, so selectItems
        // keeps tap order. With maxCount 2, taps on cells 3, 2, 2, 1, 2 add 3, add 2, drop 2, add
        // 1, then refuse the last tap with a toast, leaving cells 3 and 1.
        if (!selectItems.remove(path)) {
            if (selectItems.size() >= picker.maxCount) {
                Toast.makeText(this, "最多选择" + picker.maxCount + "张", Toast.LENGTH_SHORT).show();
                // Returning here skips the redraw, as the selection has not changed.
                return;
            }
            selectItems.add(path);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves the picker open with its selection as it was.
        if (requestCode != CameraRequestCode || resultCode != RESULT_OK) {
            return;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(cameraUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The captured photo alone is returned, ignoring any grid selection; if the cursor
                // has no row the screen stays open.
                finishWith(Collections.singletonList(cursor.getString(0)));
            }
        }
    }

    /**
     * An empty selection still answers RESULT_OK with an empty selectItems list; leaving by Back
     * instead gives the default cancelled result with no data.
     */
    private void finishWith(List<String> items) {
        ArrayList<String> result = new ArrayList<>();
        for (String path : items) {
            // Paths are handled in turn, so the result keeps the tap order.
            result.add(picker.crop ? cropToSquare(path) : path);
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectItems", result));
        finish();
    }

    /**
     * Saves the centred square of the image as a new JPEG file and returns its path. A file that
     * does not decode, such as a video, is returned as it is.
     */
    private String cropToSquare(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        // For 2400x1200 the side is 1200 and the square starts at x 600, y 0; an odd difference
        // rounds down, so 301x200 starts at x 50.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        try {
            // createTempFile gives each crop a new name in the cache folder, so earlier results
            // are not overwritten.
            File file = File.createTempFile("crop", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                square.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            return file.getPath();
        }
        catch (IOException e) {
            System.err.println("[FN] crop image fail");
            // On a write failure the caller gets the uncropped original path.
            return path;
        }
    }

    private class CellAdapter extends ArrayAdapter<String> {
        /**
         * Backed by the cells list itself, so sorting or adding to it before the grid shows is all
         * the data setup needed; resource id 0 is never used because getView builds every view.
         */
        CellAdapter() {
            super(ImagePickerActivity.this, 0, cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell;
            String path = cells.get(position);
            // Position 0 is the camera only when showCamera is on; that cell shows its own list
            // entry as text.
            if (picker.showCamera && position == 0) {
                TextView camera = new TextView(getContext());
                camera.setText(path);
                camera.setGravity(Gravity.CENTER);
                camera.setTextColor(Color.BLACK);
                camera.setBackgroundColor(Color.LTGRAY);
                cell = camera;
            }
            else {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Selected cells get a blue frame.
                image.setPadding(8, 8, 8, 8);
                image.setBackgroundColor(selectItems.contains(path) ? Color.BLUE : Color.TRANSPARENT);
                picker.imageLoader.loadImage(path, image);
                cell = image;
            }
            // A quarter of the screen width makes cells roughly square in the four-column grid,
            // e.g. 270 pixels high on a screen 1080 pixels wide.
            int size = getResources().getDisplayMetrics().widthPixels / 4;
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            return cell;
        }
    }
}
