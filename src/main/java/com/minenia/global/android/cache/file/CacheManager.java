package com.minenia.global.android.cache.file;

import android.content.Context;

import com.minenia.global.lib.log.DebugLog;
import com.minenia.global.lib.utils.CloseUtil;
import com.minenia.global.lib.utils.MD5Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The files of the file cache, in the app's own files folder: apps_cache/MD5(module)/MD5(key),
 * each holding one value as UTF-8 text. Nothing is kept in memory, so every process reads what
 * was last written.
 */
public class CacheManager {

    private static final String DIR_NAME = "apps_cache";
    private static File sCacheDir;

    public static void init(Context context) {
        sCacheDir = new File(context.getFilesDir(), DIR_NAME);
    }

    /**
     * Null when nothing was written or the file cannot be read.
     */
    static synchronized String read(String module, String key) {
        File file = getFile(module, key);
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLog.e(e);
            return null;
        } finally {
            CloseUtil.close(in);
        }
    }

    /**
     * A failed write is only logged.
     */
    static synchronized void write(String module, String key, String value) {
        File file = getFile(module, key);
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DebugLog.e(e);
        } finally {
            CloseUtil.close(out);
        }
    }

    private static File getFile(String module, String key) {
        File dir = new File(sCacheDir, MD5Utils.getMD5String(String.valueOf(module)));
        return new File(dir, MD5Utils.getMD5String(String.valueOf(key)));
    }
}
