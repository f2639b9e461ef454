package com.minenia.global.android.cache.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.minenia.global.lib.log.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: 使用SharedPreference的时，切换多SP文件, mutli sp file
 */
public class MineniaMultiPreferenceCache {

    private static final String DEFAULT_SP_KEY = "default_sp_key";

    private static final String TAG = "MineniaMultiPreferenceCache";

    private static SharedPreferences.Editor sDefaultEditor;

    private static Map<String, SharedPreferences.Editor> sEditors = new ConcurrentHashMap<>();

    private static ExecutorService sSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Quiet period in milliseconds (5000) after the last write before data is committed.
     */
    private static final long COMMIT_INTERVAL = 5 * 1000;

    private static final int MSG_COMMIT_DATA = 0x01;

    /**
     * 发送一个延迟5秒的消息队列，每次修改sp数据都会重置队列，所以只有5秒钟内没有修改操作的话，才commit数据，合并一个区间的修改
     */
    private static void sendCommitMessage() {
        if (sHandler != null) {
            if (sHandler.hasMessages(MSG_COMMIT_DATA)) {
                sHandler.removeMessages(MSG_COMMIT_DATA);
            }
            sHandler.sendEmptyMessageDelayed(MSG_COMMIT_DATA, COMMIT_INTERVAL);
        }
    }

    /**
     * Drops the pending values copied before the commit, each only if it is still the same; a
     * value written since the copy stays pending until the next commit.
     */
    private static void clearModified(Map<String, Object> committed) {
        synchronized (sLock) {
            for (Map.Entry<String, Object> entry : committed.entrySet()) {
                if (entry.getValue().equals(sModified.get(entry.getKey()))) {
                    sModified.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * 提交数据到磁盘
     */
    private static void commitData() {
        sSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                Map<String, Object> committed;
                synchronized (sLock) {
                    committed = new HashMap<String, Object>(sModified);
                }
                if (sDefaultEditor != null) {
                    sDefaultEditor.commit();
                }
                for (SharedPreferences.Editor editor : sEditors.values()) {
                    editor.commit();
                }
                // Pending values are dropped only once the file holds them; values written while
                // the editors committed stay pending.
                clearModified(committed);
                DebugLog.d(TAG, "commit() sp data cost time : " + (System.currentTimeMillis() - start));
            }
        });
    }

    private static class CommitHandler extends Handler {

        public CommitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMMIT_DATA:
                    DebugLog.d(TAG, "receive commit sp message");
                    commitData();
                    break;
            }
        }
    }

    /**
     * Created on the main looper, so the debounce timer and listener callbacks always run on the
     * main thread, whichever thread wrote.
     */
    private static final Handler sHandler = new CommitHandler(Looper.getMainLooper());

    private static Map<String, Object> sModified = new HashMap<String, Object>();

    private static Object sLock = new Object();

    /**
     * Guarded by sLock, the same lock as sModified.
     */
    private static Set<NotifyElement> sListeners = new HashSet<>();

    private static Map<String, SharedPreferences> sSharedPreferencesMap = new ConcurrentHashMap<>();

    /**
     * Registration record for one listener on one preference file. Set isNotifyAll to false and
     * fill notifyKeys to receive only chosen keys.
     */
    public static class NotifyElement {

        public String prefName;

        public SharedPreferences.OnSharedPreferenceChangeListener listener;

        public Set<String> notifyKeys;    // notify key set

        public boolean isNotifyAll;    // if all key changed notify ? default true

        public NotifyElement(String prefName, SharedPreferences.OnSharedPreferenceChangeListener listener) {
            this.prefName = prefName;
            this.listener = listener;
            notifyKeys = new HashSet<>();
            isNotifyAll = true;
        }

        /**
         * Identity is prefName plus listener only; notifyKeys and isNotifyAll are ignored.
         * Registering the same pair again keeps the first element. Do not change prefName or
         * listener while registered, or the HashSet can no longer find the element.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof NotifyElement) {
                NotifyElement temp = (NotifyElement) object;
                return (prefName == null ? temp.prefName == null : prefName.equals(temp.prefName))
                        && (listener == null ? temp.listener == null : listener.equals(temp.listener));
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + (prefName == null ? 0 : prefName.hashCode());
            result = 31 * result + (listener == null ? 0 : listener.hashCode());

            return result;
        }
    }

    /**
     * 注册监听器
     *
     * @param element
     */
    public static void registerNotifyElement(NotifyElement element) {
        synchronized (sLock) {
            sListeners.add(element);
        }
    }

    /**
     * 去注册监听器
     *
     * @param element
     */
    public static void unregisterNotifyElement(NotifyElement element) {
        synchronized (sLock) {
            sListeners.remove(element);
        }
    }

    /**
     * 通知监听者
     *
     * @param context
     * @param prefName
     * @param key
     */
    private static void notifyListeners(final Context context, final String prefName, final String key) {
        final SharedPreferences sharedPreferences = getSharedPreference(context, prefName);
        // Listeners are always invoked on the main looper. Calls from other threads are re-posted
        // there through sHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            synchronized (sLock) {
                // Iterates a copy while holding sLock, so a listener may register or unregister. An
                // element is told about a key when it listens to all keys or has that key in
                // notifyKeys.
                for (NotifyElement element : new HashSet<>(sListeners)) {
                    if (TextUtils.equals(element.prefName, prefName)) {
                        if (element.isNotifyAll || element.notifyKeys.contains(key)) {
                            element.listener.onSharedPreferenceChanged(sharedPreferences, key);
                        }
                    }
                }
            }
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(context, prefName, key);
                }
            });
        }
    }

    public static String getString(@NonNull Context context, String prefName, String key, String defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        String res;
        synchronized (sLock) {
            // A value written but not yet committed is held in sModified. It takes precedence over
            // the file, because an editor's changes are not visible through SharedPreferences
            // until commit.
            res = (String) sModified.get(uniqueKey(key, prefName));
        }
        if (res == null) {
            res = getSharedPreference(context, prefName).getString(key, defValue);
        }
        return res == null ? defValue : res;
    }

    /**
     * 获取String类型数据
     *
     * @param context
     * @param key     key
     * @return
     */
    public static String getString(@NonNull Context context, String key, String defValue) {
        return getString(context, null, key, defValue);
    }

    /**
     * 存储String类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putString(@NonNull final Context context, final String prefName, final String key, final String value) {
        // The commit is rescheduled even when putStringInner returned early for a null or
        // unchanged value.
        putStringInner(context, prefName, key, value);
        sendCommitMessage();
    }

    /**
     * 存储String类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putString(@NonNull final Context context, final String key, final String value) {
        putString(context, null, key, value);
    }

    /**
     * 立刻存储String类型数据
     *
     * @param context
     * @param prefName
     * @param key
     * @param value
     */
    public static void putStringImmediate(@NonNull final Context context, final String prefName, final String key, final String value) {
        // The commit is still queued on the executor, so this returns before the data is on disk.
        // Any pending delayed commit message stays scheduled.
        putStringInner(context, prefName, key, value);
        commitData();
    }

    /**
     * 存储String类型数据，内部拿到数据后立刻放入到修改存储集合sModified中, 写入时候通过commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    private static void putStringInner(@NonNull final Context context, final String prefName, final String key, final String value) {
        if (key == null || value == null || context == null) {
            return;
        }
        String oldValue = null;

        // The current value is read before sLock is taken. When the new value equals it, the
        // method returns without buffering or notifying.
        boolean exists = hasKey(context, prefName, key);
        if (exists) {
            oldValue = getString(context, prefName, key, value);
        }
        synchronized (sLock) {
            // data is equals then break
            if (oldValue != null && value.equals(oldValue)) {
                return;
            }

            sModified.put(uniqueKey(key, prefName), value);
        }

        SharedPreferences.Editor editor = getEditor(context, prefName);
        if (editor != null) {
            // Buffered only; nothing reaches disk until commitData runs.
            editor.putString(key, value);
        }
        notifyListeners(context, prefName, key);
    }

    public static boolean getBoolean(@NonNull Context context, String prefName, String key, boolean defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        Boolean res;
        synchronized (sLock) {
            res = (Boolean) sModified.get(uniqueKey(key, prefName));
        }

        if (res == null) {
            res = getSharedPreference(context, prefName).getBoolean(key, defValue);
        }

        return res != null ? res : defValue;
    }

    /**
     * 获取Boolean型数据
     *
     * @param context  the context of application
     * @param key      key
     * @param defValue default value
     * @return
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getBoolean(context, null, key, defValue);
    }

    /**
     * 存储Boolean类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putBoolean(@NonNull Context context, String prefName, String key, boolean value) {
        if (key == null || context == null) {
            return;
        }
        Boolean oldValue = null;

        if (hasKey(context, prefName, key)) {
            oldValue = getBoolean(context, prefName, key, value);
        }

        synchronized (sLock) {
            // data is equals then break
            if (oldValue != null && oldValue == value) {
                return;
            }

            sModified.put(uniqueKey(key, prefName), value);
        }

        SharedPreferences.Editor editor = getEditor(context, prefName);
        if (editor != null) {
            editor.putBoolean(key, value);
        }

        notifyListeners(context, prefName, key);
        sendCommitMessage();
    }

    /**
     * 存储Boolean类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putBoolean(@NonNull Context context, String key, boolean value) {
        putBoolean(context, null, key, value);
    }

    /**
     * 存储int类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putInt(@NonNull Context context, String prefName, String key, int value) {
        if (key == null || context == null) {
            return;
        }
        Integer oldValue = null;

        boolean exists = hasKey(context, prefName, key);
        if (exists) {
            oldValue = getInt(context, prefName, key, value);
        }

        synchronized (sLock) {
            // data is equals then break
            if (oldValue != null && oldValue == value) {
                return;
            }

            sModified.put(uniqueKey(key, prefName), value);
        }
        SharedPreferences.Editor editor = getEditor(context, prefName);
        if (editor != null) {
            editor.putInt(key, value);
        }

        notifyListeners(context, prefName, key);
        sendCommitMessage();
    }


    /**
     * 存储int类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putInt(@NonNull Context context, String key, int value) {
        putInt(context, null, key, value);
    }

    /**
     * 获取int数据
     *
     * @param context  the context of application
     * @param key      key
     * @param defValue the default value when the key not found
     * @return output result
     */
    public static int getInt(@NonNull Context context, String prefName, String key, int defValue) {
        if (key == null || context == null) {
            return defValue;
        }

        Integer res;
        synchronized (sLock) {
            res = (Integer) sModified.get(uniqueKey(key, prefName));
        }
        if (res == null) {
            res = getSharedPreference(context, prefName).getInt(key, defValue);
        }
        return res != null ? res : defValue;
    }


    /**
     * 获取int数据
     *
     * @param context  the context of application
     * @param key      key
     * @param defValue the default value when the key not found
     * @return output result
     */
    public static int getInt(Context context, String key, int defValue) {
        return getInt(context, null, key, defValue);
    }

    /**
     * 存储float类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putFloat(@NonNull Context context, String prefName, String key, float value) {
        if (key == null || context == null) {
            return;
        }

        Float oldValue = null;

        if (hasKey(context, prefName, key)) {
            oldValue = getFloat(context, prefName, key, value);
        }

        synchronized (sLock) {
            // data is equals then break
            if (oldValue != null && oldValue == value) {
                return;
            }

            sModified.put(uniqueKey(key, prefName), value);
        }
        SharedPreferences.Editor editor = getEditor(context, prefName);
        if (editor != null) {
            editor.putFloat(key, value);
        }

        notifyListeners(context, prefName, key);
        sendCommitMessage();
    }


    /**
     * 存储float类型数据，写入延迟5秒执行, 防止频繁写入磁盘，内部使用commit方法
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putFloat(@NonNull Context context, String key, float value) {
        putFloat(context, null, key, value);
    }

    /**
     * 获取float数据
     *
     * @param context  the context of application
     * @param key      key
     * @param defValue the default value when the key not found
     * @return output result
     */
    public static float getFloat(@NonNull Context context, String prefName, String key, float defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        Float res;
        synchronized (sLock) {
            res = (Float) sModified.get(uniqueKey(key, prefName));
        }
        if (res == null) {
            res = getSharedPreference(context, prefName).getFloat(key, defValue);
        }

        return res != null ? res : defValue;
    }


    /**
     * 获取float数据
     *
     * @param context  the context of application
     * @param key      key
     * @param defValue the default value when the key not found
     * @return output result
     */
    public static float getFloat(Context context, String key, float defValue) {
        return getFloat(context, null, key, defValue);
    }

    /**
     * 存储long类型数据
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putLong(@NonNull Context context, String prefName, String key, long value) {
        if (key == null || context == null) {
            return;
        }
        Long oldValue = null;

        if (hasKey(context, prefName, key)) {
            oldValue = getLong(context, prefName, key, value);
        }

        synchronized (sLock) {
            // data is equals then break
            if (oldValue != null && oldValue == value) {
                return;
            }

            sModified.put(uniqueKey(key, prefName), value);
        }
        SharedPreferences.Editor editor = getEditor(context, prefName);
        if (editor != null) {
            editor.putLong(key, value);
        }

        notifyListeners(context, prefName, key);
        sendCommitMessage();
    }

    /**
     * 存储long类型数据
     *
     * @param context the context of application
     * @param key     key
     * @param value   value
     */
    public static void putLong(@NonNull Context context, String key, long value) {
        putLong(context, null, key, value);
    }


    /**
     * 获取long数据
     *
     * @param context  context
     * @param key      key
     * @param defValue key not found
     * @return output result
     */
    public static long getLong(@NonNull Context context, String prefName, String key, long defValue) {
        if (key == null || context == null) {
            return defValue;
        }
        Long res;
        synchronized (sLock) {
            res = (Long) sModified.get(uniqueKey(key, prefName));
        }
        if (res == null) {
            res = getSharedPreference(context, prefName).getLong(key, defValue);
        }

        return res != null ? res : defValue;
    }


    /**
     * 获取long数据
     *
     * @param context  context
     * @param key      key
     * @param defValue key not found
     * @return output result
     */
    public static long getLong(@NonNull Context context, String key, long defValue) {
        return getLong(context, null, key, defValue);
    }

    public static void removePreference(@NonNull Context context, String key) {
        removePreference(context, null, key);
    }

    /**
     * @param context 上下文
     * @param name    share name
     * @param key     key
     */
    public static void removePreference(@NonNull Context context, String name, String key) {
        // A null key or context makes this a no-op.
        if (key == null || context == null) {
            return;
        }

        synchronized (sLock) {
            // The pending value is dropped, and the removal is applied at once, so that reads no
            // longer find a value the file already holds.
            sModified.remove(uniqueKey(key, name));
        }
        SharedPreferences.Editor editor = getEditor(context, name);
        if (editor != null) {
            editor.remove(key).apply();
        }
        removeNotifyKey(name, key);
        sendCommitMessage();
    }

    /**
     * 删掉需要监听的key
     *
     * @param prefName
     * @param key
     */
    private static void removeNotifyKey(String prefName, String key) {
        // Removing a key also drops it from the notifyKeys of elements that listen selectively, so
        // they are no longer told about that key. Elements with isNotifyAll are left unchanged. No
        // listener is notified of the removal itself.
        synchronized (sLock) {
            for (NotifyElement element : sListeners) {
                if (TextUtils.equals(element.prefName, prefName)) {
                    if (!element.isNotifyAll) {
                        if (element.notifyKeys.contains(key)) {
                            element.notifyKeys.remove(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks pending writes first, then the file.
     */
    public static boolean hasKey(@NonNull Context context, String prefName, String key) {
        if (key == null || context == null) {
            return false;
        }
        boolean exists;

        synchronized (sLock) {
            exists = sModified.containsKey(uniqueKey(key, prefName));
        }

        if (!exists) {
            exists = getSharedPreference(context, prefName).contains(key);
        }
        return exists;
    }

    /**
     * 查询是否有某个key，查询默认的sp文件
     *
     * @param context the context of application
     * @param key     key
     * @return
     */
    public static boolean hasKey(@NonNull Context context, String key) {
        return hasKey(context, null, key);
    }

    /**
     * The value of any type, pending first, then the file's; null when the key is absent. SpCache's
     * listeners read the new value here, as the listener is given only the file and the key.
     */
    public static Object getValue(@NonNull Context context, String prefName, String key) {
        if (key == null || context == null) {
            return null;
        }
        Object res;
        synchronized (sLock) {
            res = sModified.get(uniqueKey(key, prefName));
        }
        return res != null ? res : getSharedPreference(context, prefName).getAll().get(key);
    }

    /**
     * 获取保存的所有数据
     */
    public static Map<String, Object> getAll(@NonNull Context context, String prefName) {
        // Reads the file only, so values still pending in sModified are not included.
        if (context == null) {
            return new HashMap<String, Object>();
        }
        return (Map<String, Object>) getSharedPreference(context, prefName).getAll();
    }

    /**
     * 获取所有的值
     *
     * @param context 上下文
     * @return
     */
    public static Map<String, Object> getAll(@NonNull Context context) {
        return getAll(context, null);
    }

    /**
     * A null or empty prefName means the default preference file, cached under DEFAULT_SP_KEY.
     * Each file's SharedPreferences is fetched once and then reused.
     */
    private static SharedPreferences getSharedPreference(@NonNull Context context, String prefName) {
        String key;
        if (TextUtils.isEmpty(prefName)) {
            key = DEFAULT_SP_KEY;
        } else {
            key = prefName;
        }

        SharedPreferences preferences = sSharedPreferencesMap.get(key);
        if (preferences != null) {
            return preferences;
        }

        if (TextUtils.isEmpty(prefName)) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
        if (preferences != null) {
            sSharedPreferencesMap.put(key, preferences);
        }
        return preferences;
    }

    private static SharedPreferences.Editor getEditor(Context context, String prefName) {
        if (TextUtils.isEmpty(prefName)) {
            return getDefaultEditor(context);
        } else {
            return getEditorByName(context, prefName);
        }
    }

    /**
     * Double-checked creation of one editor per named file, under the class lock. getEditor sends
     * empty names to getDefaultEditor, so this throws only when called directly with one.
     */
    private static SharedPreferences.Editor getEditorByName(@NonNull Context context, String prefName) {
        if (TextUtils.isEmpty(prefName)) {
            throw new IllegalArgumentException("getEditorByName name is null!!!");
        }
        if (sEditors.get(prefName) == null) {
            synchronized (MineniaMultiPreferenceCache.class) {
                if (sEditors.get(prefName) == null) {
                    SharedPreferences sharedPreference = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreference.edit();
                    sEditors.put(prefName, editor);
                }
            }
        }
        return sEditors.get(prefName);
    }

    private static synchronized SharedPreferences.Editor getDefaultEditor(Context context) {
        if (sDefaultEditor == null) {
            sDefaultEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        }
        return sDefaultEditor;
    }

    /**
     * Combines key and file name for sModified, the name led by its length so that no two pairs
     * meet. Example: key "count" with prefName "settings" gives "8_settings_count", and with a
     * null or empty prefName, the default file, gives "0__count".
     */
    private static String uniqueKey(@NonNull String key, String prefName) {
        String name = prefName == null ? "" : prefName;
        return name.length() + "_" + name + "_" + key;
    }
}
