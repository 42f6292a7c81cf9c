// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * A plain TextureView that keeps the danmakus and settings it is given and runs their timer; it
 * draws nothing itself.
 */
public class DanmakuTextureView extends TextureView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Danmakus danmakus = new Danmakus();
    private DrawHandler.Callback callback;
    private DanmakuContext config;
    private boolean drawingCacheEnabled;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private long baseTime;
    private long baseUptime;

    public DanmakuTextureView(Context context) { super(context); }

    /**
     * The flag is only stored and nothing reads it, so it changes nothing. In the library it turns
     * on the drawing cache.
     */
    public void enableDanmakuDrawingCache(boolean enable) { drawingCacheEnabled = enable; }

    public void setCallback(DrawHandler.Callback callback) { this.callback = callback; }

    /** Takes the parser's parse() result, then calls the callback's prepared() on the main looper. */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        config = context;
        parser.setConfig(context);
        IDanmakus parsed = parser.getDanmakus();
        synchronized (danmakus) {
            danmakus.clear();
            if (parsed != null) for (BaseDanmaku d : parsed.getCollection()) danmakus.addItem(d);
        }
        handler.post(() -> {
            prepared = true;
            if (callback != null) callback.prepared();
        });
    }

    public void start(long position) {
        started = true;
        paused = false;
        seekTo(position);
    }

    public void seekTo(long ms) {
        baseTime = ms;
        baseUptime = SystemClock.uptimeMillis();
        timer.update(ms);
        // The callback's updateTimer is called only here, on start and seek, unlike the library,
        // whose draw loop reports the timer every frame. Its danmakuShown and drawingFinished are
        // never called in this stub.
        if (callback != null) callback.updateTimer(timer);
    }

    public void pause() {
        if (started && !paused) {
            baseTime = getCurrentTime();
            paused = true;
        }
    }

    public void resume() {
        if (started && paused) {
            baseUptime = SystemClock.uptimeMillis();
            paused = false;
        }
    }

    public void show() { setVisibility(VISIBLE); }

    public void hide() { setVisibility(INVISIBLE); }

    /** The danmaku clock in ms: 0 before start(), then it runs with uptime unless paused. */
    public long getCurrentTime() {
        if (!started) return 0;
        long t = paused ? baseTime : baseTime + (SystemClock.uptimeMillis() - baseUptime);
        timer.update(t);
        return t;
    }

    public void addDanmaku(BaseDanmaku item) { danmakus.addItem(item); }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        danmakus.clear();
        callback = null;
        prepared = false;
        started = false;
        paused = false;
    }

    public IDanmakus getDanmakus() { return danmakus; }

    public DanmakuContext getConfig() { return config; }

    public boolean isPrepared() { return prepared; }

    public boolean isStarted() { return started; }

    public boolean isPaused() { return paused; }
}
