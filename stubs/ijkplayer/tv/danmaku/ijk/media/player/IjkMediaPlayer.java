// Stand-in for the IJK player (ijkplayer), which is not served: no native decoder is rebuilt, so it keeps its state and reports that it cannot play.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds what it is given; prepareAsync() answers, on the main looper, through the error listener
 * that the source cannot be played. It never reports a duration, a prepared state or a frame.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private Uri dataSource;
    private Map<String, String> headers;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private SurfaceHolder display;
    private Surface surface;
    private long positionMs;
    private float speed = 1f;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    /** Bumped by reset/release so a pending answer for an earlier source is dropped. */
    private int generation;
    private boolean released;

    public IjkMediaPlayer() { }

    public void setOption(int category, String name, long value) { options.put(category + ":" + name, value); }

    public void setOption(int category, String name, String value) { options.put(category + ":" + name, value); }

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }

    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBufferingUpdateListener = l; }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekCompleteListener = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChangedListener = l; }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.dataSource = uri;
        this.headers = headers;
    }

    public String getDataSource() { return dataSource == null ? null : dataSource.toString(); }

    public void prepareAsync() {
        final int gen = generation;
        mainHandler.post(() -> {
            if (released || gen != generation) return;
            if (onErrorListener != null) onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
        });
    }

    /** Nothing can be decoded, so nothing starts. */
    @Override
    public void start() { }

    public void pause() { }

    public void stop() { }

    public void reset() {
        generation++;
        dataSource = null;
        headers = null;
        positionMs = 0;
    }

    public void release() {
        reset();
        released = true;
        display = null;
        surface = null;
    }

    public void seekTo(long ms) { positionMs = ms; }

    public void setDisplay(SurfaceHolder holder) { display = holder; }

    public void setSurface(Surface surface) { this.surface = surface; }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    public void setSpeed(float speed) { this.speed = speed; }

    public boolean isPlaying() { return false; }

    /** No media is ever opened, so no duration is known. */
    @Override
    public long getDuration() { return 0L; }

    public long getCurrentPosition() { return positionMs; }
}
