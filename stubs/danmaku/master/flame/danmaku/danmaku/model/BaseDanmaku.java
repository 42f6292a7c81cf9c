// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;
    public static final int TYPE_SCROLL_LR = 6;
    public static final int TYPE_SPECIAL = 7;

    public CharSequence text;
    public float textSize = -1;
    public int textColor;
    public int textShadowColor;
    private final int type;
    private long time;

    public BaseDanmaku(int type) { this.type = type; }

    public int getType() { return type; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }
}
