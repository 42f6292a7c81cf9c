// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.danmaku.loader.android;

import java.io.InputStream;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.parser.android.JSONSource;

/** Reads a JSON array of danmakus into a JSONSource. */
public class AcFunDanmakuLoader implements ILoader {
    private JSONSource dataSource;

    @Override
    public JSONSource getDataSource() { return dataSource; }

    @Override
    public void load(InputStream in) {
        try {
            dataSource = new JSONSource(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a JSON array of danmakus", e);
        }
    }
}
