/*
 * Static logger that writes each message both to an in-memory buffer and to Android's Log, with a
 * LogPermission gate over both and a bit mask choosing which levels reach Log. Each level method
 * writes a timestamp, level letter and tag from getName into the buffer. The Throwable overloads
 * add a stack trace only when ERROR_STACK (for e) or GENERIC_STACK (for the others) is set. A
 * second buffer, fed only by addToBuffer, holds free-form entries apart from level output.
 */
package de.evlabex.accept.sdk;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;

public class L {

	/**
	 * Bit values are DEBUG 1, INFO 2, ERROR 4, VERBOSE 8, WARNING 16, ERROR_STACK 64 and
	 * GENERIC_STACK 128; setFlags replaces the whole mask, so combine them with "|".
	 */
	public static final int DEBUG = 1 << 0;
	public static final int INFO = 1 << 1;
	public static final int ERROR = 1 << 2;

	public static final int VERBOSE = 1 << 3;

	public static final int ERROR_STACK = 1 << 6;
	public static final int GENERIC_STACK = 1 << 7;

	public static final int WARNING = 1 << 4;

	/**
	 * Default is 31, with every level on and both stack flags off, so the Throwable overloads drop
	 * the trace unless setFlags adds them.
	 */
	private static int flags = DEBUG | ERROR | WARNING | VERBOSE | INFO;

	private static String prefix = "";
	private static String empty = "N/A";

	/**
	 * Collects output from every e, i, d, v and w call the permission allows, whatever the flags,
	 * and grows until clearLogs.
	 */
	private static StringBuffer buffer = new StringBuffer(10000);
	private static String packagePrefix = null;

	private static StringBuffer logBuffer = new StringBuffer(10000);

	/**
	 * SimpleDateFormat is not thread-safe, so format is made synchronized for this shared instance
	 * used by every log call.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
		@Override
		public synchronized StringBuffer format(java.util.Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	public interface LogPermission {
		boolean shouldLog();
	}

	/**
	 * Default permits all logging; setLogPermission swaps it.
	 */
	private static LogPermission perm = new LogPermission() {
		@Override
		public boolean shouldLog() {
			return true;
		}
	};

	public static void setFlags(int newFlags) {
		flags = newFlags;
	}

	public static void e(Object o, String msg) {
		// The buffer write checks only the permission, while the Log call below also needs the
		// ERROR bit.
		if (useLogs()) {
			buffer
			  .append(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())))
			  .append(" e: ")
			  .append(getName(o))
			  .append("; ")
			  .append(msg)
			  .append("\n");
		}
		if (hasFlag(ERROR)) {
			Log.e(getName(o), msg);
		}
	}

	public static void e(Object o, String msg, Throwable t) {
		if (hasFlag(ERROR_STACK)) {
			// The message gets its own timestamp here, so the buffer line carries two timestamps:
			// this one and the one e adds.
			e(o, LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " :" + msg + "\n" + getStackString(t));
		} else {
			e(o, msg);
		}
	}

	public static void i(Object o, String msg) {
		if (useLogs()) {
			buffer
			  .append(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())))
			  .append(" i: ")
			  .append(getName(o))
			  .append("; ")
			  .append(msg)
			  .append("\n");
		}
		if (hasFlag(INFO)) {
			Log.i(getName(o), msg);
		}
	}

	public static void i(Object o, String msg, Throwable t) {
		if (hasFlag(GENERIC_STACK)) {
			i(o, LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " :" + msg + "\n" + getStackString(t));
		} else {
			i(o, msg);
		}
	}

	public static void d(Object o, String msg) {
		if (useLogs()) {
			buffer
			  .append(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())))
			  .append(" d: ")
			  .append(getName(o))
			  .append("; ")
			  .append(msg)
			  .append("\n");
		}
		if (hasFlag(DEBUG)) {
			Log.d(getName(o), msg);
		}
	}

	public static void d(Object o, String msg, Throwable t) {
		if (hasFlag(GENERIC_STACK)) {
			d(o, LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " :" + msg + "\n" + getStackString(t));
		} else {
			d(o, msg);
		}
	}

	public static void v(Object o, String msg) {
		if (useLogs()) {
			buffer
			  .append(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())))
			  .append(" v: ")
			  .append(getName(o))
			  .append("; ")
			  .append(msg)
			  .append("\n");
		}
		if (hasFlag(VERBOSE)) {
			Log.v(getName(o), msg);
		}
	}

	public static void v(Object o, String msg, Throwable t) {
		if (hasFlag(GENERIC_STACK)) {
			v(o, LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " :" + msg + "\n" + getStackString(t));
		} else {
			v(o, msg);
		}
	}

	public static void w(Object o, String msg) {
		if (useLogs()) {
			buffer
			  .append(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())))
			  .append(" w: ")
			  .append(getName(o))
			  .append("; ")
			  .append(msg)
			  .append("\n");
		}
		if (hasFlag(WARNING)) {
			Log.w(getName(o), msg);
		}
	}

	public static void w(Object o, String msg, Throwable t) {
		if (hasFlag(GENERIC_STACK)) {
			w(o, LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + " :" + msg + "\n" + getStackString(t));
		} else {
			w(o, msg);
		}
	}

	/**
	 * Tag is prefix, "-", then a name: null gives the empty string ("N/A" by default), a String is
	 * used as it is, and any other object uses its class name minus this package. With an empty
	 * prefix, "de.evlabex.accept.sdk.model.EMVConfig" becomes "-model.EMVConfig".
	 */
	private static String getName(Object o) {
		String s;
		if (o == null) {
			s = prefix + "-" + empty;
		} else if (o instanceof String) {
			s = prefix + "-" + o.toString();
		} else {
			try {
				if (packagePrefix == null) {
					// Computed once and cached; if the package lookup throws, the prefix becomes
					// "" and full class names are used.
					packagePrefix = L.class.getPackage().getName() + ".";
				}
			} catch (Exception e) {
				packagePrefix = "";
			}
			s = prefix + "-" + o.getClass().getName().replace(packagePrefix, "");
		}
		return s;
	}

	private static String getStackString(Throwable t) {
		String s;
		if (t == null) {
			s = "Stack is null";
		} else {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			s = sw.toString();
		}
		return s;
	}

	private static boolean hasFlag(int flag) {
		// A level reaches Log only when its bit is set and the permission allows it; with flags
		// 31, ERROR_STACK 64 gives 31 & 64 = 0, so false.
		return (flags & flag) > 0 && useLogs();
	}

	public static String getLogs() {
		return buffer.toString();
	}

	public static void clearLogs() {
		// Empties the level buffer in place, whereas clearLogBuffer swaps in a new buffer.
		buffer.setLength(0);
	}

	/**
	 * The SDK allows custom implementations of the Log permission
	 *
	 * @param logPermission the permission to use; ignored if null
	 */
	public static void setLogPermission(LogPermission logPermission) {
		if (null != logPermission) {
			perm = logPermission;
		}
	}

	public static void setPrefix(String pPrefix) {
		prefix = pPrefix;
	}

	public static void setEmptyString(String pEmpty) {
		empty = pEmpty;
	}

	private static boolean useLogs() {
		return (perm == null) ? false : perm.shouldLog();
	}

	/**
	 * Add information to the log buffer
	 *
	 * @param msg the msg to log in the buffer
	 */
	public static void addToBuffer(String msg) {
		if (useLogs()) {
			logBuffer.append(LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis()))).append(" : ").append(msg).append("\n");
		}
	}

	/**
	 * @return the log buffer
	 */
	public static String getLogBuffer() {
		return logBuffer.toString();
	}

	/**
	 * Clear the log buffer
	 */
	public static void clearLogBuffer() {
		logBuffer = new StringBuffer(10000);
	}
}
