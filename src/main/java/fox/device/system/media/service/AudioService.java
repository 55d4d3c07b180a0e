/*
 * Records from the microphone into 3gp files and plays audio files, through one shared instance.
 * Its Mutex lets only one recording or playback run at a time; a second start while either runs
 * gets CANCEL. Starting a recording first asks for RECORD_AUDIO, then recorder builds the
 * MediaRecorder and keeps the request as the current Action. Every end of a run goes through a
 * synchronized finish method, which releases the media object and the mutex and reports to the
 * callback saved in the Action. That covers a stop call, a limit, a listener error and a failed
 * start. The finished recording's Action is kept so reRecorder can repeat it.
 */
package fox.device.system.media.service;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import fox.core.ICallback;
import fox.core.util.Mutex;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioService
{
    private Logger         logger        = LoggerFactory.getLogger(AudioService.class);
    /**
     * Shared by recording and playback, so holding it for one blocks the other. It is taken in
     * recorder and startPlay and given back only by the finish methods and reRecorder's test.
     */
    private Mutex          mutex         = new Mutex();
    private static AudioService instance      = new AudioService();
    /**
     * The request of the last recording that finished, kept for reRecorder. It stays null until a
     * first recording ends.
     */
    private Action         lastRecorderAction;
    private Action         mRecorderAction;
    private MediaRecorder  mRecorder;
    private MediaPlayer    mPlayer       = null;
    private Action         mPlayAction;

    public static AudioService getInstance()
    {
        return instance;
    }

    public void startRecorder(final String filePath,
            final int maxDuration,
            final long maxFileSize,
            final ICallback callbackContext)
    {
        // Recording starts only from the granted branch. A declined permission reports ERROR
        // without touching the mutex.
        PermissionCallback pc = new PermissionCallback()
        {
            @Override
            public void onPermissionGranted(String[] permission)
            {
                recorder(filePath,maxDuration,maxFileSize,callbackContext);
            }

            @Override
            public void onPermissionDeclined(String[] permission)
            {
                callbackContext.callback(ICallback.ERROR, "无权限录音");
            }
        };
        PermissionHelper.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                "APP需要赋予录音的权限，不开启将无法正常工作！",
                pc);
    }

    public void recorder(final String filePath,
                         final int maxDuration,
                         final long maxFileSize,
                         final ICallback callback)
    {
        // Taken before any state is set, so a refused start leaves the running recording or
        // playback and its Action untouched.
        if (mutex.obtain() == false) {
            callback.callback(ICallback.CANCEL, "audio device is running");
            return;
        }
        mRecorderAction = new Action(filePath,maxDuration,maxFileSize,callback);
        // 新建录音对象，设置录音相关参数
        mRecorder = new MediaRecorder();
        // The setters run in the order MediaRecorder requires: source before output format, format
        // before output file and encoder, and all of them before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 从麦克风采集声音数据
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); // 保存为3gp格式
        mRecorder.setOutputFile(filePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 指定音频格式
        // -1 means no limit. Any other value, including 0, is passed to the recorder as is.
        if (maxDuration != -1) {
            mRecorder.setMaxDuration(maxDuration);
        }
        if (maxFileSize != -1) {
            mRecorder.setMaxFileSize(maxFileSize);
        }
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mr,
                        int what,
                        int extra)
            {
                // 如果时间达到或者文件大小达到最大值，会自动结束录音
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // Either limit ends the run as a success that reports the file path, the same
                    // as an explicit stop.
                    finishRecorder(ICallback.SUCCESS);
                }
                else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    finishRecorder(ICallback.SUCCESS);
                }
            }
        });
        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
        {
            @Override
            public void onError(MediaRecorder mediaRecorder,
                    int what,
                    int extra)
            {
                // A recorder error ends the run with ERROR. The message is fixed, and what and
                // extra are not passed on.
                finishRecorder(ICallback.ERROR, "录制错误", true);
            }
        });
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // 准备或开始失败（如麦克风被占用），取消
            logger.error(e.getMessage(),e);
            // mRecorderAction is already set, so this finish releases the mutex and sends the
            // ERROR. Without it the mutex would stay held, and every later start would get CANCEL.
            finishRecorder(ICallback.ERROR, e.getMessage(), true);
            return;
        }
    }

    public void reRecorder()
    {
        // Nothing is running: the mutex was taken only as a test and is given back at once. Then
        // the last finished request, if any, starts again with the same path, limits and callback.
        if (mutex.obtain()) {
            mutex.release();
            if (lastRecorderAction != null) {
                recorder(lastRecorderAction.filePath,
                         lastRecorderAction.maxDuration,
                         lastRecorderAction.maxFileSize,
                         lastRecorderAction.callback);
            }
        }
        else if (lastRecorderAction != null) {
            // A run is active, so it is ended without a callback, which also stores it as
            // lastRecorderAction, and the same request starts again. Before any recording has
            // finished, lastRecorderAction is null and this branch does nothing. When playback
            // holds the mutex, the finish finds no recording and the restart is answered with
            // CANCEL.
            finishRecorder(ICallback.SUCCESS, "", false);
            recorder(lastRecorderAction.filePath,
                     lastRecorderAction.maxDuration,
                     lastRecorderAction.maxFileSize,
                     lastRecorderAction.callback);
        }
    }

    public void stopRecorder()
    {
        // Reports to the callback that started the recording, with the file path on success. With
        // nothing recording, it does nothing.
        finishRecorder(ICallback.SUCCESS);
    }

    private void finishRecorder(int code)
    {
        finishRecorder(code, "", true);
    }

    /**
     * Synchronized because it is reached from the info and error listeners as well as from
     * stopRecorder and reRecorder. A second call after the recording has ended finds mRecorder and
     * mRecorderAction null, so nothing is stopped, released or reported twice.
     */
    private synchronized void finishRecorder(int code,
                                             String msg,
                                             boolean isSend)
    {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop fails on a recorder that never started or has recorded nothing yet: the
                // file is no recording, so a success becomes ERROR
                logger.error(e.getMessage(),e);
                if (code == ICallback.SUCCESS) {
                    code = ICallback.ERROR;
                    msg = e.getMessage();
                }
            }
            // Release runs whether or not stop threw, so the recorder is freed on every path.
            mRecorder.release();
            mRecorder = null;
        }
        if (mRecorderAction != null) {
            // The mutex is released only when a recording Action is held, so a finish with nothing
            // recording cannot free a mutex held by playback.
            mutex.release();
            String filePath = mRecorderAction.filePath;
            ICallback callback = mRecorderAction.callback;
            lastRecorderAction = mRecorderAction;
            mRecorderAction = null;
            // isSend is false only for reRecorder's restart. That keeps the old run silent, since
            // its callback is reused for the new run.
            if (isSend) {
                try {
                    // Success sends a JSON object whose single key, path, holds the file; other
                    // codes send the message as is.
                    if (code == ICallback.SUCCESS) {
                        JSONObject json = new JSONObject();
                        json.put("path", filePath);
                        callback.callback(code, json.toString());
                    }
                    else {
                        callback.callback(code, msg);
                    }
                } catch (Exception e) {
                    // If building the JSON or the callback itself throws, the caller gets ERROR
                    // with that exception's message instead.
                    msg = e.getMessage();
                    logger.error(msg,e);
                    callback.callback(ICallback.ERROR, msg);
                }
            }
        }
    }

    public void startPlay(final String filePath,
            final ICallback callback)
    {
        // Playback uses the same mutex as recording, so it is refused with CANCEL while a
        // recording runs, and the reverse.
        if (mutex.obtain() == false) {
            callback.callback(ICallback.CANCEL, "audio device is running");
            return;
        }
        // Uses the two-argument Action, which leaves the limits at 0; playback never reads them.
        mPlayAction = new Action(filePath,callback);
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(filePath);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    finishPlayer(ICallback.SUCCESS);
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mediaPlayer,
                        int what,
                        int extra)
                {
                    finishPlayer(ICallback.ERROR, "播放失败");
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener after this ERROR.
                    return true;
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // An IOException from setDataSource or prepare ends the run through finishPlayer,
            // which frees the player and the mutex and reports ERROR.
            logger.error(e.getMessage(),e);
            finishPlayer(ICallback.ERROR, e.getMessage());
        }
    }

    public void stopPlay()
    {
        // Reports success with the played path to the callback that started playback. Nothing
        // happens when no playback runs.
        finishPlayer(ICallback.SUCCESS);
    }

    private void finishPlayer(int code)
    {
        finishPlayer(code, "");
    }

    /**
     * Synchronized because the completion and error listeners and stopPlay can all reach it. The
     * first call clears mPlayer and mPlayAction, so later calls do nothing.
     */
    private synchronized void finishPlayer(int code,
                                           String msg)
    {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mPlayAction != null) {
            mutex.release();
            String filePath = mPlayAction.filePath;
            ICallback callback = mPlayAction.callback;
            mPlayAction = null;

            try {
                if (code == ICallback.SUCCESS) {
                    JSONObject json = new JSONObject();
                    json.put("path", filePath);
                    callback.callback(code, json.toString());
                }
                else {
                    callback.callback(code, msg);
                }
            } catch (Exception e) {
                msg = e.getMessage();
                logger.error(msg,e);
                callback.callback(ICallback.ERROR, msg);
            }
        }
    }

    /**
     * One request: the target path and the callback that the finish methods report to, plus the
     * limits that reRecorder replays.
     */
    private class Action
    {
        private String filePath;
        private long startTime;
        private int maxDuration;
        private long maxFileSize;
        private ICallback callback;

        public Action(String filePath,
                ICallback cb)
        {
            this.filePath = filePath;
            startTime = System.currentTimeMillis();
            callback = cb;
        }

        public Action(String filePath,
                int maxDuration,
                long maxFileSize,
                ICallback callback)
        {
            this.filePath = filePath;
            startTime = System.currentTimeMillis();
            this.maxDuration = maxDuration;
            this.maxFileSize = maxFileSize;
            this.callback = callback;
        }

    }

}
