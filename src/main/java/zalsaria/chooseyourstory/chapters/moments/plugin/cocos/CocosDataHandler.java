/*
 * Reads every key/value row in the jsb.sqlite data table, drops entries that are not carried over,
 * rewrites novelId in two payment-history entries from numbers to strings, and returns the result
 * as a JSON object string. getLegacyData opens the database through CocosDBOpenHelper, leaves the
 * query and filtering to findAll and filterData, and closes the database in its finally block.
 * Errors are reported through Crashlytics and give an empty or partial result rather than an
 * exception to the caller.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.cocos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.plugin.crashlytics.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CocosDataHandler {

    private static final String TAG = "CocosDataHandler";

    private static CocosDataHandler instance = null;

    /**
     * Lazily creates one shared instance. It holds no cached data, so every getLegacyData call
     * reads the database again.
     */
    public static CocosDataHandler getInstance() {
        if (instance == null) {
            instance = new CocosDataHandler();
        }
        return instance;
    }

    private CocosDataHandler() {

    }

    /**
     * 读取 Cocos 数据库中遗留的键值对数据，返回 JSON 字符串
     */
    @NonNull
    public String getLegacyData() {

        // Filled only from findAll; if anything fails before putAll, it stays empty and the method
        // returns "{}".
        Map<String, Object> data = new HashMap<>();

        CocosDBOpenHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new CocosDBOpenHelper(App.getInstance());
            // If the file is missing, this creates it and an empty table through
            // CocosDBOpenHelper.onCreate, and the result is then just "{}".
            db = dbHelper.getReadableDatabase();
            Map<String, Object> cocosData = findAll(db);
            data.putAll(cocosData);

            Gson gson = new Gson();
            // Values come from the table as strings, so the output is a flat JSON object of
            // strings. The history entries are JSON arrays stored inside string values, not nested
            // arrays.
            return gson.toJson(data);
        } catch (Exception e) {
            Log.e(TAG, "Query database data error!" + e.getMessage());
            Crashlytics.getInstance().reportException(e);
        } finally {
            // Runs on both the return path and the exception path; the serialization below is
            // reached only after an exception.
            DBUtil.closeDB(db);
        }

        Gson gson = new Gson();
        return gson.toJson(data);
    }

    @NonNull
    private Map<String, Object> findAll(SQLiteDatabase db) {
        Map<String, Object> results = new HashMap<>();
        Cursor cursor = null;
        String[] projection = {
                "key",
                "value"
        };
        try {
            String where = null;
            String whereArgs[] = null;
            cursor = db.query("data", projection, where, whereArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                // A NULL value column is stored as null. Gson leaves null map values out by
                // default, so such keys do not appear in the returned JSON.
                results.put(key, value);
            }

            filterData(results);
        } catch (Exception e) {
            Crashlytics.getInstance().reportException(e);
            Log.d(TAG, ">>>>>>>>>>>>> query KV items error. " + e.getMessage());
        } finally {
            DBUtil.closeCursor(cursor);
        }
        return results;
    }

    /**
     * 删除推送 token、meta_novel_ 开头及 _md5 结尾的数据，并把支付记录中的 novelId 转为 String 类型
     */
    private void filterData(Map<String, Object> data) {

        // Delete the cached push token
        String key = "push_device_token";
        // Removed before the loop; if the key is absent, remove does nothing.
        data.remove(key);

        // Removal goes through the iterator, because removing from the map while iterating its
        // entry set would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            key = item.getKey();
            if (key.startsWith("meta_novel_") || key.endsWith("_md5")) {
                // Remove novel metadata and md5 entries
                Log.d(TAG, "Remove key: " + key + ", value: " + item.getValue());
                iterator.remove();
            }
        }

        // The stored value must parse as a JSON array of objects that each have an integer
        // novelId; [{"novelId":12}] becomes [{"novelId":"12"}]. If any element fails, the
        // exception skips the write-back and the original string stays as it was.
        if (data.containsKey("TicketsPayCheckHistory")) {
            // Change novelId type
            String value = data.get("TicketsPayCheckHistory").toString();
            try {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int novelId = object.getInt("novelId");
                    object.put("novelId", String.valueOf(novelId));
                }

                data.put("TicketsPayCheckHistory", jsonArray.toString());
            } catch (Exception e) {
                Log.e(TAG, "TicketsPayCheckHistory: Change novelId type error: " + e.getMessage());
            }
        }

        // Same conversion for the diamonds history. Each history key has its own try block, so a
        // failure in one does not stop the other.
        if (data.containsKey("DiamondsPayCheckHistory")) {
            // Change novelId type
            String value = data.get("DiamondsPayCheckHistory").toString();
            try {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int novelId = object.getInt("novelId");
                    object.put("novelId", String.valueOf(novelId));
                }

                data.put("DiamondsPayCheckHistory", jsonArray.toString());
            } catch (Exception e) {
                Log.e(TAG, "DiamondsPayCheckHistory: Change novelId type error: " + e.getMessage());
            }
        }
    }

}
