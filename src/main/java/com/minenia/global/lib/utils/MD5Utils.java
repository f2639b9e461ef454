/*
 * Computes MD5 hex strings for strings, files and directory trees, all through one shared
 * MessageDigest created when the class loads. Public entry points are synchronized on the class,
 * so only one hash uses the shared digest at a time. A file is streamed into the digest. A
 * directory is hashed by recursing into every child, building sorted "name + hash" keys, joining
 * them and hashing the result. Every digest becomes lowercase hex, two characters per byte.
 */
package com.minenia.global.lib.utils;

import android.util.Log;

import com.minenia.global.lib.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Md5操作的工具类。该类中全部方法均为<b>类级别</b>方法。
 */
public class MD5Utils {

	/**
	 * Shared by every hash in this class. It works across calls because MessageDigest.digest()
	 * resets it after each result, and the synchronized entry points stop two threads mixing their
	 * input into it.
	 */
	protected static MessageDigest MESSAGE_DIGEST = null;

	static {
		try {
			MESSAGE_DIGEST = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取文件的MD5值。<br />
	 * 如果传入的参数是文件夹，会递归计算。
	 */
	public synchronized static String getFileMD5String(File file) {
		try {
			// A path that is neither a file nor a directory, such as one that does not exist,
			// skips both branches and yields "empty".
			if (file.isFile()) {
				return getFileMD5StringInternal(file);
			} else if (file.isDirectory()) {
				return getDirectoryStringInternal(file);
			}
		} catch (IOException e) {
			// Drops what a failed read fed in, so the next hash starts empty.
			MESSAGE_DIGEST.reset();
			Log.e("MD5", "" + file.getAbsolutePath(), e);
		}
		// Also the result after a read failure, so callers cannot tell a missing path from an
		// unreadable one by the return value.
		return "empty";
	}

	/**
	 * 获取字符串的MD5。
	 */
	public synchronized static String getMD5String(String string) {
		return getMD5String(string.getBytes());
	}

	/**
	 * 获取byte数组的MD5。
	 */
	private static String getMD5String(byte[] bytes) {
		// Feeds all bytes and then digests in one step. That step also resets the shared digest
		// for the next caller.
		MESSAGE_DIGEST.update(bytes);
		return bufferToHex(MESSAGE_DIGEST.digest());
	}

	private static String getFileMD5StringInternal(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int numRead = 0;

		// Recreates the digest if the static initializer could not obtain it.
		if (MESSAGE_DIGEST == null) {
			try {
				MESSAGE_DIGEST = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				DebugLog.e(e);
			}
		}
		try {
			// Reads 1024 bytes at a time and passes only the numRead bytes actually filled, so the
			// last partial block adds no stale bytes.
			while ((numRead = is.read(buffer)) > 0) {
				MESSAGE_DIGEST.update(buffer, 0, numRead);
			}
		} finally {
			is.close();
		}

		return bufferToHex(MESSAGE_DIGEST.digest());
	}

	private static String getDirectoryStringInternal(File file) throws IOException {
		File[] files = file.listFiles();
		if (null != files) {
			StringBuffer sb = new StringBuffer();
			List<String> keys = new ArrayList<String>();

			for (File f : files) {
				// Recurses through getFileMD5String. A subdirectory contributes its own combined
				// hash, and an unreadable child contributes "empty".
				keys.add(f.getName() + getFileMD5String(f));
			}
			// Sorting makes the result independent of the order listFiles returns. For children
			// b.txt and a, the keys are always joined as "a…" then "b.txt…". An empty directory
			// hashes empty input.
			Collections.sort(keys);
			for (String k : keys) {
				sb.append(k);
			}
			return getMD5String(sb.toString());
		} else {
			return "empty";
		}
	}

	public static String bufferToHex(byte bytes[]) {
		return bufferToHex(bytes, 0, bytes.length);
	}

	private static String bufferToHex(byte bytes[], int m, int n) {
		StringBuffer stringbuffer = new StringBuffer(2 * n);
		int k = m + n;
		for (int l = m; l < k; l++) {
			appendHexPair(bytes[l], stringbuffer);
		}
		return stringbuffer.toString();
	}

	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {

		// Masking before the shift keeps the index in 0..15 for negative bytes. For 0xA7 (-89):
		// (0xA7 & 0xf0) >> 4 = 10 gives 'a', and 0xA7 & 0xf = 7 gives '7', so the pair is "a7".
		char c0 = HEX_DIGITS[(bt & 0xf0) >> 4];

		char c1 = HEX_DIGITS[bt & 0xf];

		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}

	protected static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f' };

}
