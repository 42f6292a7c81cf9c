// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

/** Keeps the display settings that are read back (line limits, text scale, transparency); the others are accepted. */
public class DanmakuContext {
    private Map<Integer, Integer> maximumLines;
    private float scaleTextSize = 1f;
    private float danmakuTransparency = 1f;

    public static DanmakuContext create() { return new DanmakuContext(); }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        return this;
    }

    /** Per danmaku type, the most lines it may use; null for no limit. */
    public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
        maximumLines = pairs;
        return this;
    }

    /** Per danmaku type, whether overlapping is prevented; null for the default. */
    public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    /** 0 (invisible) to 1 (opaque). */
    public DanmakuContext setDanmakuTransparency(float transparency) {
        danmakuTransparency = transparency;
        return this;
    }

    public Map<Integer, Integer> getMaximumLines() { return maximumLines; }

    public float getScaleTextSize() { return scaleTextSize; }

    public float getDanmakuTransparency() { return danmakuTransparency; }
}
