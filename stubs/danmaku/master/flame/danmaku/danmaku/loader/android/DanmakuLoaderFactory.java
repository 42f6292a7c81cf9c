// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.danmaku.loader.android;

import master.flame.danmaku.danmaku.loader.ILoader;

public class DanmakuLoaderFactory {
    public static final String TAG_ACFUN = "acfun";

    private DanmakuLoaderFactory() { }

    /** Null for a tag it has no loader for. */
    public static ILoader create(String tag) {
        return TAG_ACFUN.equalsIgnoreCase(tag) ? new AcFunDanmakuLoader() : null;
    }
}
