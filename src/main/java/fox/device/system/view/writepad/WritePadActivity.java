/*
 * Hosts a WritePad in a sized window and returns the signature as an image file. onCreate reads a
 * JSON "params" extra for width, height and output path, sizes the window, adds the pad to the
 * layout and wires three buttons. Clear empties the pad, OK saves the pad's bitmap to the path,
 * and cancel gives up. OK and cancel both end through the private setResult, which puts a message
 * in the "result" extra and finishes.
 */
package fox.device.system.view.writepad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import fox.core.util.BitmapUtil;
import fox.core.util.DisplayUtil;
import fox.device.system.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WritePadActivity extends Activity {
    private WritePad writePad;
    private String path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_pad);
        setFinishOnTouchOutside(false);
        // -1 marks a size that was not given, so the defaults further down apply.
        int width = -1;
        int height = -1;
        Intent intent = getIntent();
        if (intent != null) {
            try {
                String json = intent.getStringExtra("params");
                JSONObject params = null;
                if (json != null && json.length() > 0) {
                    JSONTokener parser = new JSONTokener(json);
                    // A JSON value that is not an object fails this cast; like any parse error it
                    // is logged below, and sizes read before the error are kept.
                    params = (JSONObject) parser.nextValue();
                }
                if (params != null) {
                    if (params.has("width")) {
                        String widthStr = params.getString("width");
                        // A value ending in % is a share of the screen: "50%" on a 1080 px wide
                        // screen gives 1080*0.5 = 540. Any other value is read as a number and
                        // converted with sp2px.
                        if (widthStr.endsWith("%")) {
                            widthStr = widthStr.substring(0, widthStr.length() - 1);
                            double widthPer = Double.parseDouble(widthStr) / 100;
                            width = (int) (DisplayUtil.getScreenWidth() * widthPer);
                        }else {
                            width = params.getInt("width");
                            width = DisplayUtil.sp2px(this, width);
                        }
                    }
                    if (params.has("height")) {
                        String heightStr = params.getString("height");
                        if (heightStr.endsWith("%")) {
                            heightStr = heightStr.substring(0, heightStr.length() - 1);
                            double heightPer = Double.parseDouble(heightStr) / 100;
                            height = (int) (DisplayUtil.getScreenHeight() * heightPer);
                        } else {
                            height = params.getInt("height");
                            height = DisplayUtil.sp2px(this, height);
                        }
                    }
                    if (params.has("path")) {
                        this.path = params.getString("path");
                    }
                }
            } catch (Exception e) {
                Log.e("wirtePad", e.getMessage(), e);
            }
        }
        // Defaults use the display size from the window manager rather than DisplayUtil: 80% of
        // its width and 70% of its height, so 1080x1920 gives a window 864 wide and 1344 high.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 宽度设置为屏幕左右80%
        Point point = new Point();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;

        if (height == -1) {
            // 高度设置为70%
            lp.height = (int) (screenHeight * 0.7);
        } else {
            lp.height = height;
        }

        if (width == -1) {
            lp.width = (int) (screenWidth * 0.8);
        } else {
            lp.width = width;
        }
        // 窗口不透明，背景不变暗
        lp.alpha = 1.0f;
        lp.dimAmount = 0.0f;
        // Attributes must be set back on the window for the size, alpha and dimming to take
        // effect.
        getWindow().setAttributes(lp);
        writePad = new WritePad(this);
        FrameLayout fl = findViewById(R.id.tablet_view);
        fl.addView(writePad);
        // The pad is created here in code rather than in the layout, so its size comes from the
        // FrameLayout it is added to.
        writePad.requestFocus();

        // 清除按钮事件
        Button clear = findViewById(R.id.tablet_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WritePadActivity.this.writePad.clear();
            }
        });
        Button ok = findViewById(R.id.tablet_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {            
                // Without a path nothing is saved, and the caller gets RESULT_FIRST_USER with a
                // message.
                if (WritePadActivity.this.path == null || WritePadActivity.this.path.length() == 0) {
                    WritePadActivity.this.setResult(Activity.RESULT_FIRST_USER, "文件路径不存在");
                } else {
                    try {
                        // 生成图片
                        BitmapUtil.saveBitmap(WritePadActivity.this.writePad.getCacheBitmap(), path);
                        // 通知调用者
                        WritePadActivity.this.setResult(Activity.RESULT_OK, WritePadActivity.this.path);
                    } catch (Exception e) {
                        // A failed save reports RESULT_FIRST_USER with the exception message in
                        // place of the path.
                        Log.e("writepad", e.getMessage(), e);
                        WritePadActivity.this.setResult(Activity.RESULT_FIRST_USER, e.getMessage());
                    }
                }
            }
        });

        Button cancel = findViewById(R.id.tablet_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WritePadActivity.this.setResult(Activity.RESULT_CANCELED, "取消");
            }
        });
        
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Overload taking a message: it stores the message as the "result" string extra and finishes,
     * so each OK or cancel press closes the activity.
     */
    private void setResult(int resultCode, String message) {
        Log.e("result", "code:" + resultCode + ",message:" + message);
        Intent result = new Intent();
        result.putExtra("result", message);
        setResult(resultCode, result);
        finish();
    }

}
