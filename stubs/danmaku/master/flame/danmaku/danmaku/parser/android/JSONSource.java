// Stand-in for the DanmakuFlameMaster library (master.flame.danmaku), which is not served: a small working replacement of the members the app calls.
package master.flame.danmaku.danmaku.parser.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import master.flame.danmaku.danmaku.parser.IDataSource;
import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array read from a stream. */
public class JSONSource implements IDataSource<JSONArray> {
    private JSONArray array;

    public JSONSource(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Override
    public JSONArray data() { return array; }

    @Override
    public void release() { array = null; }
}
