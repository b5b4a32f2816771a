/*
 * Reads typed values out of JSONObjects with caller-supplied defaults, and converts integer grids
 * to and from JSON text made of nested arrays. Bad input comes back as the default, an empty
 * string or null rather than as an exception.
 */
package jp.co.solnevan.mtl.camerancollage.app;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Falls back to defaultVal when the object is null, the key is absent or the value cannot be
     * read as a number; getDouble also accepts numeric strings such as "1.5".
     */
    public static float optFloat(JSONObject jsonObj, String key, float defaultVal) {
        float result = defaultVal;
        if (jsonObj != null && jsonObj.has(key)) {
            try {
                result = (float) jsonObj.getDouble(key);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static int optInt(JSONObject jsonObj, String key, int defaultVal) {
        int result = defaultVal;
        if (jsonObj != null && jsonObj.has(key)) {
            try {
                result = jsonObj.getInt(key);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * A stored JSON null, which getString renders as the text "null", also yields defaultVal, so a
     * real string "null" cannot be told apart from it.
     */
    public static String optString(JSONObject jsonObj, String key, String defaultVal) {
        String result = defaultVal;
        if (jsonObj != null && jsonObj.has(key)) {
            try {
                result = jsonObj.getString(key);
                if ("null".equals(result)) {
                    result = defaultVal;
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Null rows are dropped rather than written as empty arrays, so {{1,2},null,{3}} gives
     * [[1,2],[3]] and the row count can shrink. A null grid gives an empty string.
     */
    public static String toJsonString(int[][] grid) {
        String result = "";
        if (grid != null) {
            JSONArray rows = new JSONArray();
            for (int[] row : grid) {
                if (row != null) {
                    JSONArray vals = new JSONArray();
                    for (int val : row) {
                        vals.put(val);
                    }
                    rows.put(vals);
                }
            }
            result = rows.toString();
        }
        return result;
    }

    /**
     * Returns null for empty text, an empty outer array or any malformed entry. An empty inner
     * array leaves that row null, e.g. "[[1],[]]" gives {{1}, null}.
     */
    public static int[][] parseIntMatrix(String content) {
        int[][] result = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray rows = new JSONArray(content);
                if (rows != null && rows.length() > 0) {
                    final int nRow = rows.length();
                    result = new int[nRow][];
                    for (int y = 0; y < nRow; y++) {
                        result[y] = null;
                        JSONArray eachRow = rows.getJSONArray(y);
                        if (eachRow != null && eachRow.length() > 0) {
                            final int nCol = eachRow.length();
                            int[] grids = new int[nCol];
                            for (int x = 0; x < nCol; x++) {
                                grids[x] = eachRow.getInt(x);
                            }
                            result[y] = grids;
                        }
                    }
                }
            } catch (JSONException e) {
                result = null;
            }
        }
        return result;
    }
}
