/*
 * Dispatches media device calls by the kind and action strings, turning the JSON payload into
 * arguments for the AudioService and VideoService singletons. Recording targets come from one
 * TempFileGenerator built in the constructor: either a file named by the caller's path, or a
 * rotating file with a fixed extension. The cb of a re-record or stop call is not used here. Their
 * outcome goes to the callback kept from the call that started the recording or playback. Parse
 * failures, unknown kinds or actions, and exceptions thrown during dispatch are reported here as
 * ERROR.
 */
package fox.device.system.media;

import android.content.res.Resources;

import fox.core.ICallback;
import fox.core.plugins.device.IDevice;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;
import fox.device.system.media.service.AudioService;
import fox.device.system.media.service.VideoService;
import fox.ninetales.FXPlatform;

import java.io.File;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 媒体相关的外设控制能力
 */
public class MediaDevice
        implements
        IDevice
{
    private Logger logger = LoggerFactory.getLogger(MediaDevice.class);
    private TempFileGenerator tmpFileGenerator;

    /**
     * Needs the platform's main activity to exist, since the temp directory and the rotation count
     * are read from its string resources. A count string that is not an integer makes parseInt
     * throw, and the device is not built.
     */
    public MediaDevice() {
        Resources res = FXPlatform.getInstance().getMainActivity().getResources();
        int circleCount = Integer.parseInt(res.getString(R.string.fox_device_circle_count));
        String tmpDir = res.getString(R.string.fox_device_tmp_dir);
        // Every media file from this device comes from this one generator, under a media subfolder
        // of the configured temp directory.
        tmpFileGenerator = new TempFileGenerator(tmpDir + "/media", circleCount);
    }

    @Override
    public void call(String kind,
                     String action,
                     String data,
                     ICallback cb)
    {
        try {
            JSONObject jsonData = null;
            // Only a payload that JsonHelper does not treat as a null object is parsed; otherwise
            // jsonData stays null for the lookups below.
            if (JsonHelper.isNullObject(data) == false) {
                jsonData = JsonHelper.parser(data);
            }
            if ("audio".equals(kind)) {
                if ("startRecorder".equals(action)) {
                    // 开始录制
                    String expectFile = JsonHelper.getValue(jsonData, "path", null);
                    File file;
                    // A caller-supplied path names the file. Without one, the generator supplies a
                    // rotating 3gp file, matching the THREE_GPP format that AudioService records
                    // in.
                    if (expectFile != null) {
                        file = tmpFileGenerator.createTmpFile(expectFile);
                    }
                    else {
                        file = tmpFileGenerator.createCircleTmpFile("3gp");
                    }
                    // -1 is the value AudioService reads as no limit, so a missing key leaves both
                    // duration and size unbounded.
                    int maxDuration = JsonHelper.getValueAsInt(jsonData, "maxDuration", -1);
                    long maxFileSize = JsonHelper.getValueAsLong(jsonData, "maxFileSize", -1);
                    AudioService.getInstance().startRecorder(file.getAbsolutePath(), maxDuration, maxFileSize, cb);
                }
                else if ("reRecorder".equals(action)) {
                    // 重新录制
                    AudioService.getInstance().reRecorder();
                }
                else if ("stopRecorder".equals(action)) {
                    // 强制停止
                    AudioService.getInstance().stopRecorder();
                }
                else if ("startPlay".equals(action)) {
                    // 开始播放
                    String expectFile = JsonHelper.getValue(jsonData, "path", null);
                    // Unlike recording, the path is resolved through FileAccessor rather than the
                    // temp generator, and the player gets the absolute path of the resolved file.
                    File file = FileAccessor.getInstance().getFile(expectFile);
                    AudioService.getInstance().startPlay(file.getAbsolutePath(), cb);
                }
                else if ("stopPlay".equals(action)) {
                    // 停止播放
                    AudioService.getInstance().stopPlay();
                }
                else {
                    cb.callback(ICallback.ERROR, "unsupported action:" + action);
                }
            }
            else if ("video".equals(kind)) {
                if ("startRecorder".equals(action)) {
                    // 开始录制
                    // {"path":"video", "maxDuration":1000, "maxFileSize":1024, "quality":1, "front":false}
                    String expectFile = JsonHelper.getValue(jsonData, "path", null);
                    File file;
                    if (expectFile != null) {
                        file = tmpFileGenerator.createTmpFile(expectFile);
                    }
                    else {
                        file = tmpFileGenerator.createCircleTmpFile("mp4");
                    }
                    int maxDuration = JsonHelper.getValueAsInt(jsonData, "maxDuration", -1);
                    long maxFileSize = JsonHelper.getValueAsLong(jsonData, "maxFileSize", -1);
                    // Quality is clamped before use: 9 or more becomes 1, below 0 becomes 0, and 0
                    // through 8 pass unchanged. So a request of 12 records at 1, and one of -2
                    // records at 0.
                    int quality = JsonHelper.getValueAsInt(jsonData, "quality", 0);
                    if (quality > 8) {
                        quality = 1;
                    }
                    if (quality < 0) {
                        quality = 0;
                    }
                    // Defaults to false and is passed on unchanged as the front extra of the
                    // recording screen.
                    boolean front = JsonHelper.getValueAsBoolean(jsonData, "front", false);

                    VideoService.getInstance().startRecorder(file.getAbsolutePath(),
                                                             front,
                                                             maxDuration,
                                                             maxFileSize,
                                                             quality, cb);
                }
                else {
                    cb.callback(ICallback.ERROR, "unsupported action:" + action);
                }
            }
            else {
                cb.callback(ICallback.ERROR, "unsupported device type:" + kind);
            }
        } catch (Exception e) {
            // Any failure during parsing or dispatch is logged and reported to this call's
            // callback with the exception message, which may be null.
            String msg = e.getMessage();
            logger.error(msg, e);
            cb.callback(ICallback.ERROR, msg);
        }
    }
}
