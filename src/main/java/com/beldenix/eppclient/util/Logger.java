/*
 * Maps each severity to an android.util.Log priority and passes the message, with any throwable,
 * to doLog. The *RuntimeError variants prefix the message with their error category. Both doLog
 * overloads have empty bodies, so every message and throwable ends there. getCodeInfo builds a
 * file:line:class:method string from one fixed stack frame.
 */
package com.beldenix.eppclient.util;

import android.util.Log;

public class Logger {
	private static final String tag_ = "eppclient";

	public static void logTrace(String message) {
		doLog(Log.VERBOSE, message);
	}
	
	public static void logDebug(String message) {
		doLog(Log.DEBUG, message);
	}

	public static void logInfo(String message) {
		doLog(Log.INFO, message);
	}

	public static void logWarn(String message) {
		doLog(Log.WARN, message);
	}

	public static void logError(String message) {
		doLog(Log.ERROR, message);
	}

	/**
	 * The fatal level uses Log.ASSERT, the highest Android log priority.
	 */
	public static void logFatal(String message) {
		doLog(Log.ASSERT, message);
	}

	public static void logTrace(String message, Throwable exc) {
		doLog(Log.VERBOSE, message, exc);
	}

	public static void logDebug(String message, Throwable exc) {
		doLog(Log.DEBUG, message, exc);
	}

	public static void logInfo(String message, Throwable exc) {
		doLog(Log.INFO, message, exc);
	}

	public static void logWarn(String message, Throwable exc) {
		doLog(Log.WARN, message, exc);
	}

	public static void logError(String message, Throwable exc) {
		doLog(Log.ERROR, message, exc);
	}

	public static void logFatal(String message, Throwable exc) {
		doLog(Log.ASSERT, message, exc);
	}

	/**
	 * Every category variant logs at ERROR, and only the prefix differs. For example,
	 * logDeviceRuntimeError("x") passes "Device runtime error: x".
	 */
	public static void logRuntimeError(String message) {
		doLog(Log.ERROR, "Runtime error: " + message);
	}
	
	public static void logEppClientRuntimeError(String message) {
		doLog(Log.ERROR, "Epp client runtime error: " + message);
	}
	
	public static void logEppClientInternalRuntimeError(String message) {
		doLog(Log.ERROR, "Epp client internal runtime error: " + message);
	}
	
	public static void logEppServerRuntimeError(String message) {
		doLog(Log.ERROR, "Epp server runtime error: " + message);
	}

	public static void logDeviceRuntimeError(String message) {
		doLog(Log.ERROR, "Device runtime error: " + message);
	}

	public static void logRuntimeError(String message, Throwable exc) {
		doLog(Log.ERROR, "Runtime error: " + message, exc);
	}
	
	public static void logEppClientRuntimeError(String message, Throwable exc) {
		doLog(Log.ERROR, "Epp client runtime error: " + message, exc);
	}

	public static void logEppClientInternalRuntimeError(String message, Throwable exc) {
		doLog(Log.ERROR, "Epp client internal runtime error: " + message, exc);
	}
	
	public static void logEppServerRuntimeError(String message, Throwable exc) {
		doLog(Log.ERROR, "Epp server runtime error: " + message, exc);
	}

	public static void logDeviceRuntimeError(String message, Throwable exc) {
		doLog(Log.ERROR, "Device runtime error: " + message, exc);
	}
	
	private static void doLog(int priority, String message) {
		// logging is disabled in this build
	}

	private static void doLog(int priority, String message, Throwable exc) {
		// logging is disabled in this build
	}
	
	/**
	 * Takes element 5 of the current thread's stack trace. The first entries belong to
	 * getStackTrace and this method, so which caller element 5 names depends on how many calls lie
	 * between the logging caller and here. Adding or removing a wrapper level changes the reported
	 * method. A stack shorter than six frames makes the array access throw.
	 */
	private static String getCodeInfo() {
		StackTraceElement badFrame = Check.Pointer.NonNull(
				Check.Pointer.NonNull(
						Check.Pointer.NonNull(
								Thread.currentThread(),
								"3rd party bug: Thread.currentThread()"
								).getStackTrace(),
						"3rd party bug: Thread.getStackTrace()"
						)[5],
				"3rd party bug: StackTraceElement[5]"
				);
		String fileName = Check.Pointer.NonNull(
				badFrame.getFileName(),
				"3rd party bug: StackTraceElement.getFileName()"
				);
		int lineNumber = badFrame.getLineNumber();
		String className = Check.Pointer.NonNull(
				badFrame.getClassName(),
				"3rd party bug: StackTraceElement.getClassName()"
				);
		String methodName = Check.Pointer.NonNull(
				badFrame.getMethodName(),
				"3rd party bug: StackTraceElement.getMethodName()"
				);
		return fileName+":"+lineNumber+":"+className+":"+methodName; 
	}

	
	private Logger(){
		// non-instantiable
	}
	
}
