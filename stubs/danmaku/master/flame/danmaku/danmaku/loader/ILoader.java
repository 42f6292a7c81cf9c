// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.danmaku.loader;

import java.io.InputStream;
import master.flame.danmaku.danmaku.parser.IDataSource;

public interface ILoader {
    IDataSource<?> getDataSource();

    /** Throws IllegalArgumentException when the stream does not hold the loader's format. */
    void load(InputStream in);
}
