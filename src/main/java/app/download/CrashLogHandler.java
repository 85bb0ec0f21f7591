/*
 * Writes an uncaught exception to a log file, device model and Android release first and then the
 * stack trace, and then hands it to the previously installed handler, if one was given.
 */
package app.download;

import android.os.Build;

import java.io.File;
import java.io.PrintWriter;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
	public final File logFile;
	public final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashLogHandler(File crashLog, Thread.UncaughtExceptionHandler defaultHandler) {
		logFile = crashLog;
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		File logFile = this.logFile;
		// Opening the file truncates any earlier report; write failures are ignored so the chained
		// handler still runs.
		try (PrintWriter writer = new PrintWriter(logFile)) {
			writer.println(Build.MODEL + " Android " + Build.VERSION.RELEASE);
			error.printStackTrace(writer);
		} catch (Exception ignored) { }
		if (defaultHandler != null) defaultHandler.uncaughtException(thread, error);
	}
}
