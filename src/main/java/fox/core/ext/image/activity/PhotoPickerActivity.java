/*
 * Builds its list by walking the whole external storage tree once in onCreate. A GridView's
 * adapter and click handler share the images list, the chosen paths and the camera-cell offset.
 * Every exit with a result goes through answer, which returns a path list as RESULT_OK and
 * finishes. A camera capture writes to a new file in DCIM and, on success, is answered at once:
 * alone in single mode, appended to the current selection in multi mode.
 */
package fox.core.ext.image.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fox.core.ext.image.R;
import fox.core.ext.image.base.Image;
import fox.core.ext.image.base.SelectModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The image picker: shows the images on the device's storage, newest first (a camera cell ahead
 * when show_camera), and answers the chosen paths under select_result. Single mode answers the
 * image clicked; multi mode toggles up to max_select_count images, default_result preselected,
 * and answers them on commit. Back answers a cancel.
 */
public class PhotoPickerActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Suffixes that isImage compares against lower-cased file names.
     */
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    private boolean showCamera;
    private int maxCount;
    private boolean multi;
    /**
     * Scanned images, sorted newest first; grid position p maps to index p - 1 when the camera
     * cell is shown.
     */
    private final List<Image> images = new ArrayList<Image>();
    /**
     * Chosen paths in click order; in single mode this list stays empty, since defaults are loaded
     * only in multi mode.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    /**
     * Target of the pending camera capture; onActivityResult checks that it exists before
     * answering.
     */
    private File cameraFile;

    private Button commit;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_core_photo_picker);

        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra("show_camera", false);
        maxCount = intent.getIntExtra("max_select_count", 9);
        // The mode extra is compared with SelectModel.MULTI's text parsed as an int, and that same
        // value is the default, so a missing extra means multi mode.
        multi = intent.getIntExtra("select_count_mode", Integer.parseInt(SelectModel.MULTI.toString()))
                == Integer.parseInt(SelectModel.MULTI.toString());
        ArrayList<String> defaults = intent.getStringArrayListExtra("default_result");
        if (multi && defaults != null) {
            selected.addAll(defaults);
        }

        findImages(Environment.getExternalStorageDirectory());
        Collections.sort(images, new Comparator<Image>() {
            @Override
            public int compare(Image a, Image b) {
                // Returns -1 for the newer image, so the order is descending by lastModified;
                // Collections.sort is stable, so images with equal times keep their scan order.
                return a.time == b.time ? 0 : (a.time > b.time ? -1 : 1);
            }
        });

        adapter = new ImageAdapter();
        GridView grid = (GridView) findViewById(R.id.fox_core_photo_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    takePhoto();
                    return;
                }
                // Removes the camera cell's offset: with the camera shown, position 3 is
                // images[2].
                String path = images.get(position - (showCamera ? 1 : 0)).path;
                if (!multi) {
                    ArrayList<String> one = new ArrayList<String>();
                    one.add(path);
                    answer(one);
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= maxCount) {
                    Toast.makeText(PhotoPickerActivity.this, "最多选择" + maxCount + "张", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                // Refreshes the counter and the check marks after every click.
                showSelection();
            }
        });

        commit = (Button) findViewById(R.id.fox_core_photo_commit);
        // Single mode answers on click, so the commit button is hidden.
        commit.setVisibility(multi ? View.VISIBLE : View.GONE);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection is not answered, and the screen stays open.
                if (selected.isEmpty()) {
                    Toast.makeText(PhotoPickerActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                answer(selected);
            }
        });
        showSelection();
    }

    private void findImages(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable directory or a plain file; such entries add
        // nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Files and folders whose names start with a dot are skipped, so hidden folders are
            // never searched.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findImages(file);
            } else if (isImage(file.getName())) {
                images.add(new Image(file.getAbsolutePath(), file.getName(), file.lastModified()));
            }
        }
    }

    private static boolean isImage(String name) {
        // Locale.ROOT keeps the lower-casing independent of the device's language.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String type : IMAGE_TYPES) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    private void showSelection() {
        // The label shows the chosen count over the limit, for example 2/9.
        commit.setText("完成(" + selected.size() + "/" + maxCount + ")");
        adapter.notifyDataSetChanged();
    }

    private void takePhoto() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        // The millisecond timestamp gives each capture its own file name.
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full photo to this file Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo counts only if the camera reported OK and the file now exists; otherwise the
        // picker stays open.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null && cameraFile.isFile()) {
            // In multi mode the photo is added to the live selection list itself and the whole
            // list is answered; in single mode only the photo is answered.
            ArrayList<String> result = multi ? selected : new ArrayList<String>();
            result.add(cameraFile.getAbsolutePath());
            answer(result);
        }
    }

    private void answer(ArrayList<String> paths) {
        Intent data = new Intent();
        // The caller reads the paths under select_result.
        data.putStringArrayListExtra("select_result", paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell at position 0 when the camera is shown.
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Null marks the camera cell, which getView draws as a label instead of an image.
            return showCamera && position == 0 ? null : images.get(position - (showCamera ? 1 : 0));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so both branches below set the label's text and background to
            // overwrite what the previous cell left.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.fox_core_photo_picker_item, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.fox_core_photo_image);
            TextView label = (TextView) view.findViewById(R.id.fox_core_photo_label);
            Image item = (Image) getItem(position);
            if (item == null) {
                image.setImageBitmap(null);
                label.setText("拍照");
                label.setBackgroundColor(0xFF1E4C8C);
                return view;
            }
            image.setImageBitmap(PhotoPreviewActivity.decode(item.path, 4));
            boolean chosen = selected.contains(item.path);
            label.setText(chosen ? "✓" : "");
            // Chosen images get a check mark and a half-transparent tint; the others are cleared
            // to transparent.
            label.setBackgroundColor(chosen ? 0x801E4C8C : Color.TRANSPARENT);
            return view;
        }
    }
}
