// Stand-in for the base library com.p.libs written for this project from its calls; not the original.
package com.p.libs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and, once started, to one file per day ("yyyyMMdd.log") in the log
 * folder.
 */
public class Logger {

	private static volatile String _logDir;

	/** Starts the file log in logDir, creating the folder. */
	public static void startUp(String logDir, Context ctx) {
		if (logDir != null) {
			new File(logDir).mkdirs();
		}
		_logDir = logDir;
	}

	/** Logs an exception with its stack trace. */
	public static void e(String tag, Throwable t) {
		android.util.Log.e(tag, String.valueOf(t), t);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (t != null) {
			t.printStackTrace(pw);
		} else {
			pw.print("null");
		}
		pw.flush();
		write("E", tag, sw.toString());
	}

	/** Logs an information line. */
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
		write("I", tag, msg);
	}

	private static synchronized void write(String level, String tag, String msg) {
		String dir = _logDir;
		if (dir == null) {
			return;
		}
		Date now = new Date();
		File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
		FileWriter fw = null;
		try {
			fw = new FileWriter(file, true);
			fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
					+ " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException ex) {
			android.util.Log.e("Logger", "Could not write " + file, ex);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ex) {
					android.util.Log.e("Logger", "Could not close " + file, ex);
				}
			}
		}
	}

	/**
	 * Device and app information, as "label value" lines.
	 */
	public static class EquipInfo {

		private final StringBuilder _info = new StringBuilder();

		public EquipInfo(Context ctx) {
			add("Fabricante", Build.MANUFACTURER);
			add("Marca", Build.BRAND);
			add("Modelo", Build.MODEL);
			add("Dispositivo", Build.DEVICE);
			add("Produto", Build.PRODUCT);
			add("Hardware", Build.HARDWARE);
			add("Build", Build.DISPLAY);
			add("Versão Android", Build.VERSION.RELEASE);
			add("API", String.valueOf(Build.VERSION.SDK_INT));
			if (ctx != null) {
				add("Pacote", ctx.getPackageName());
				try {
					PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
					add("Versão Aplicativo", pi.versionName + " (" + pi.versionCode + ")");
				} catch (Exception ex) {
					add("Versão Aplicativo", "?");
				}
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
				add("Tela", dm.widthPixels + "x" + dm.heightPixels + " (" + dm.densityDpi + " dpi)");
			}
		}

		private void add(String label, String value) {
			_info.append(String.format(Locale.US, "%-19s", label)).append(value).append("\n");
		}

		/** The information as text, one "label value" line each, labels padded to 19. */
		public String getStringEquipInfo() {
			return _info.toString();
		}
	}
}
