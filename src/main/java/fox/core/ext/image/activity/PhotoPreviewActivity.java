/*
 * Shows a swipeable list of images taken from the starting intent and hands the list back as the
 * result when the person leaves. Each entry is either a plain path or, in json mode, a JSON text
 * whose "path" and "name" are read through item and pathOf. The adapter builds each page from the
 * current photos list, decodes it at half size and records the live view in shown by position. The
 * update observer uses shown to redraw pages whose path matches a posted file. A delete shrinks
 * photos and forces every page to be rebuilt. The observer is added in onCreate and removed in
 * onDestroy.
 */
package fox.core.ext.image.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fox.core.ext.image.R;
import fox.core.resource.FileAccessor;
import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.NotificationManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The image viewer: pages through extra_photos (JSON texts with path, name and time when
 * extra_item_type is "json", else paths) from extra_current_item, deletes the shown one when
 * extra_can_delete, and answers the photos left under preview_result when the person goes back.
 * Each image it shows is posted as "notification_image_instantiate" ({index, path}); a path posted
 * as "notification_image_update" is read again and shown.
 */
public class PhotoPreviewActivity extends Activity {
    private static Logger logger = LoggerFactory.getLogger(PhotoPreviewActivity.class);

    private ArrayList<String> photos;
    private boolean json;
    private ViewPager pager;
    private TextView indicator;
    /**
     * Maps a pager position to the ImageView now shown there; instantiateItem adds an entry and
     * destroyItem drops it, so only pages the pager still holds can be redrawn.
     */
    private final SparseArray<ImageView> shown = new SparseArray<ImageView>();

    private final IObserver updateObserver = new IObserver() {
        @Override
        public void onMessage(String name, Object content) {
            // The posted content is resolved through FileAccessor to an absolute path, so it can
            // be compared with the paths that pathOf returns.
            final String path = FileAccessor.getInstance().getFile(String.valueOf(content)).getAbsolutePath();
            // The view work is posted with runOnUiThread, so it runs on the UI thread whichever
            // thread delivers the message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < shown.size(); i++) {
                        int position = shown.keyAt(i);
                        // After a delete, shown can still hold a position at or past the end of
                        // the list until destroyItem runs; the size check keeps pathOf from
                        // reading past the end.
                        if (position < photos.size() && pathOf(position).equals(path)) {
                            shown.valueAt(i).setImageBitmap(decode(pathOf(position), 2));
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_core_photo_preview);

        Intent intent = getIntent();
        photos = intent.getStringArrayListExtra("extra_photos");
        if (photos == null) {
            photos = new ArrayList<String>();
        }
        // Any other value, or no extra at all, means each entry is taken as a path as it stands.
        json = "json".equals(intent.getStringExtra("extra_item_type"));

        indicator = (TextView) findViewById(R.id.fox_core_photo_indicator);
        pager = (ViewPager) findViewById(R.id.fox_core_photo_pager);
        pager.setAdapter(new PhotoAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
        // This is set after the adapter, so the requested page exists when the pager moves to it;
        // false jumps without the scroll animation.
        pager.setCurrentItem(intent.getIntExtra("extra_current_item", 0), false);

        Button delete = (Button) findViewById(R.id.fox_core_photo_delete);
        if (intent.getBooleanExtra("extra_can_delete", false)) {
            delete.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the button stays hidden; it only runs once the extra
        // has made the button visible.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the last photo ends the screen at once and returns an empty list.
                // Otherwise notifyDataSetChanged, together with getItemPosition returning
                // POSITION_NONE, rebuilds the pages from the shortened list.
                photos.remove(pager.getCurrentItem());
                if (photos.isEmpty()) {
                    onBackPressed();
                    return;
                }
                pager.getAdapter().notifyDataSetChanged();
                showIndicator();
            }
        });
        // The page listener only reacts to page changes, so this call sets the text for the page
        // shown at start.
        showIndicator();
        NotificationManager.getSubject().addObserver("notification_image_update", updateObserver);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The result is always RESULT_OK and carries the remaining entries in the form they
        // arrived, whether or not anything was deleted.
        data.putStringArrayListExtra("preview_result", photos);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        NotificationManager.getSubject().removeObserver("notification_image_update", updateObserver);
        super.onDestroy();
    }

    private void showIndicator() {
        int current = pager.getCurrentItem();
        // The counter is 1-based: index 0 of 3 photos reads "1/3", and in json mode " " plus the
        // item's name is added, which is empty when it has none.
        String text = (current + 1) + "/" + photos.size();
        if (json && current < photos.size()) {
            text = text + " " + item(current).optString("name");
        }
        indicator.setText(text);
    }

    private JSONObject item(int position) {
        try {
            // Each entry is parsed again on every call; nothing parsed is kept.
            return new JSONObject(photos.get(position));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A text that does not parse is logged and read as an empty object, so its name and
            // path both come out as "".
            return new JSONObject();
        }
    }

    private String pathOf(int position) {
        return json ? item(position).optString("path") : photos.get(position);
    }

    /** The image of a file, read at 1/inSampleSize of its size; null when it is not there or no image. */
    static Bitmap decode(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // decodeStream returns null for data that is not an image. A missing file raises
            // FileNotFoundException, an IOException, which also gives null. With inSampleSize 2, a
            // 4000x3000 file is read as 2000x1500.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path; a failure while closing is ignored because the
            // bitmap has already been read.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The page count follows photos directly, so every change to that list must be followed by
     * notifyDataSetChanged, as the delete handler does.
     */
    private class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the ImageView itself, so identity is
            // enough here.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // after a delete every page is made again, for the photos have moved
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String path = pathOf(position);
            ImageView image = new ImageView(PhotoPreviewActivity.this);
            image.setImageBitmap(decode(path, 2));
            container.addView(image);
            // A later page built at the same position replaces the older entry.
            shown.put(position, image);

            Map<String, Object> content = new HashMap<String, Object>();
            content.put("index", position);
            content.put("path", path);
            // The path is posted as pathOf gives it, not resolved through FileAccessor as the
            // update observer does.
            NotificationManager.getSubject().notifyObserver("notification_image_instantiate", content);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // During a rebuild, a new view can be stored under this position before the old one is
            // destroyed; the identity check keeps the new entry from being removed.
            if (shown.get(position) == object) {
                shown.remove(position);
            }
        }
    }
}
