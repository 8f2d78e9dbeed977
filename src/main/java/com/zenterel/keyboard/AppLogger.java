package com.zenterel.keyboard;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Error logger for the keyboard app. Writes timestamped entries to a file in internal
 * storage (no external storage permission needed).
 *
 * <p>Dedupes rapid identical (tag, message, throwable-class) entries within
 * {@link #REPEAT_SUPPRESS_WINDOW_MS} so a tight failure loop cannot flood the file, and
 * trims the file once it exceeds {@link #MAX_LOG_SIZE_BYTES}.
 *
 * <p>USAGE: call {@link #init(Context)} once, then {@link #log} anywhere.
 */
public final class AppLogger {

	private static final String LOG_FILE_NAME = "bkey_error_log.txt";
	private static final long MAX_LOG_SIZE_BYTES = 150 * 1024;

	private static final long REPEAT_SUPPRESS_WINDOW_MS = 1000;

	private static volatile Context appCtx;

	private static String    lastKey;
	private static long      lastLogUptimeMs;
	private static int       suppressedSinceLastWrite;

	private AppLogger() {}

	public static void init(Context context) {
		if (appCtx == null && context != null) appCtx = context.getApplicationContext();
	}

	/**
	 * Log rate-limited at the WRITE level: consecutive identical
	 * (tag, message, throwable-class) entries within {@link #REPEAT_SUPPRESS_WINDOW_MS}
	 * are counted, not written; the next distinct/expired entry carries the suppressed
	 * count in its message.
	 * Message-only calls pass {@code null} for {@code e}.
	 */
	public static void log(String tag, String message, Throwable e) {
		Context ctx = appCtx;
		if (ctx == null) return;
		try {
			long now = SystemClock.uptimeMillis();
			String key = tag + '\u0001' + message + '\u0001'
					+ (e != null ? e.getClass().getName() : "");
			synchronized (AppLogger.class) {
				if (key.equals(lastKey) && now - lastLogUptimeMs < REPEAT_SUPPRESS_WINDOW_MS) {
					suppressedSinceLastWrite++;
					lastLogUptimeMs = now;
					return;
				}
				int suppressed = suppressedSinceLastWrite;
				lastKey = key;
				lastLogUptimeMs = now;
				suppressedSinceLastWrite = 0;
				logInternal(ctx, tag, suppressed > 0
						? message + " (+" + suppressed + " repeats suppressed)"
						: message, e);
			}
		} catch (Exception e2) {
			/* A logging failure should never crash the app */
		}
	}

	private static synchronized void logInternal(Context context, String tag,
			String message, Throwable e) {
		try {
			File log = new File(context.getFilesDir(), LOG_FILE_NAME);
			if (log.exists() && log.length() > MAX_LOG_SIZE_BYTES) trimLogFile(log);
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
					.format(new Date());
			StringBuilder sb = new StringBuilder();
			sb.append(timestamp).append(" [").append(tag).append("] ").append(message);
			if (e != null) {
				sb.append(" — ").append(e.getClass().getSimpleName());
				if (e.getMessage() != null) sb.append(": ").append(e.getMessage());
				StackTraceElement[] frames = e.getStackTrace();
				if (frames.length > 0) sb.append(" @ ").append(frames[0].toString());
			}
			sb.append('\n');
			try (FileWriter writer = new FileWriter(log, true)) {
				writer.write(sb.toString());
			}
		} catch (IOException ignored) {
			/* Cannot write log, not much we can do */
		}
	}

	/**
	 * Read the full log file contents.
	 * @param context any context (application context is fine)
	 * @return the log file contents, or empty string if no log exists
	 */
	public static synchronized String readLog(Context context) {
		if (context == null) context = appCtx;
		if (context == null) return "";
		try {
			File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
			if (!logFile.exists()) return "";
			FileInputStream fis = new FileInputStream(logFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = fis.read(buf)) != -1) baos.write(buf, 0, len);
			fis.close();
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Clear the log file.
	 */
	public static synchronized void clearLog(Context context) {
		if (context == null) context = appCtx;
		if (context == null) return;
		File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
		if (logFile.exists()) logFile.delete();
	}

	/**
	 * Trim the log file by removing the oldest half of entries.
	 */
	private static void trimLogFile(File log) {
		try {
			FileInputStream fis = new FileInputStream(log);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = fis.read(buf)) != -1) baos.write(buf, 0, len);
			fis.close();
			String content = new String(baos.toByteArray(), StandardCharsets.UTF_8);
			int half = content.length() / 2;
			int newlineIdx = content.indexOf('\n', half);
			String trimmed = (newlineIdx >= 0)
					? content.substring(newlineIdx + 1)
					: content.substring(Math.min(half, content.length()));
			try (FileOutputStream fos = new FileOutputStream(log, false)) {
				fos.write(trimmed.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException ignored) {
		}
	}
}
