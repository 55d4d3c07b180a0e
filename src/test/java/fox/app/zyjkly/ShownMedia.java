package fox.app.zyjkly;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's sound for the start command and the tests (Robolectric shadows: @Config(shadows =
 * {ShownMedia.Player.class, ShownMedia.Recorder.class})): Robolectric's MediaPlayer and
 * MediaRecorder, which hear and record nothing. A player plays any file there is (a missing one
 * fails with FileNotFoundException, as on Android) until it is stopped or end() ends it; a
 * recorder records (its file stays as the app made it) until it is stopped or end() makes it reach
 * its limit (maxDuration, else maxFileSize), as the time or size would.
 */
public class ShownMedia {

    /** How long each file plays, in ms of the app's clock, unless end() ends it first. */
    private static final int LENGTH = 3600000;

    private static final List<Player> players = new ArrayList<Player>();

    static final List<Recorder> recorders = new ArrayList<Recorder>();

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {

        public Player() {
            players.add(this);
        }

        @Implementation
        protected void setDataSource(String path) throws IOException {
            if (!new File(path).isFile()) {
                throw new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
            }
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo(LENGTH, 0));
            super.setDataSource(path);
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {

        @RealObject
        private MediaRecorder recorder;

        public Recorder() {
            recorders.add(this);
        }
    }

    /** The files playing reach their end, the recordings with a limit reach it; answers how many ended. */
    public static int end() {
        int ended = 0;
        for (Player player : new ArrayList<Player>(players)) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                player.invokeCompletionListener();
                ended++;
            } else if (player.getState() == ShadowMediaPlayer.State.END) {
                players.remove(player);
            }
        }
        for (Recorder recorder : new ArrayList<Recorder>(recorders)) {
            if (recorder.getState() == ShadowMediaRecorder.STATE_RECORDING && recorder.getInfoListener() != null
                    && (recorder.getMaxDuration() > 0 || recorder.getMaxFileSize() > 0)) {
                recorder.getInfoListener().onInfo(recorder.recorder, recorder.getMaxDuration() > 0
                        ? MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        : MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
                ended++;
            } else if (recorder.getState() == ShadowMediaRecorder.STATE_RELEASED) {
                recorders.remove(recorder);
            }
        }
        return ended;
    }
}
