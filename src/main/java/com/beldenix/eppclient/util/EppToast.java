package com.beldenix.eppclient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.exception.EmptyArgumentException;

import java.util.IllegalFormatException;

/**
 * Shows a UI-independent toast message with long duration.
 * @see Toast
 */
public class EppToast {

	/**
	 * Shows a toast message with long duration.
	 * @param applicationContext context
	 * @param msg the message
	 * @throws NullPointerException if the specified applicationContext is null.
	 * @throws NullPointerException if the specified msg is null.
	 * @throws EmptyArgumentException if the specified msg is empty.
	 */
	public static void show(final Context applicationContext, final CharSequence msg) {
		// Only argument errors are thrown. Later failures (no application context, a missing or
		// bad format, a formatting error) are logged, and the toast is skipped.
		Check.Argument.NonNull(applicationContext, "context");
		Check.Argument.NonNullOrEmpty(msg, "msg");

		// The helpers below assert that their context equals its own getApplicationContext(), so
		// only the resolved application context is passed on.
		final Context applicationContextForToast = applicationContext.getApplicationContext();
		if (applicationContextForToast == null) {
			Logger
					.logDeviceRuntimeError("Context.getApplicationContext() returned null; toast will not be shown; msg: "
							+ msg);
		} else {
			// The resource is a format string that takes msg as its single argument. Specifiers
			// that do not fit make String.format() throw IllegalFormatException, which is handled
			// below.
			final String fmtMsg = applicationContextForToast.getString(R.string.toastFmtMsg);
			if (fmtMsg == null) {
				Logger
						.logDeviceRuntimeError("Context.getString() returned null for toastFmtMsg; toast will not be shown; msg: "
								+ msg);
			} else {
				Assert.Container.NonEmpty(fmtMsg, "fmtMsg");

				String fmtResultMsg = null;
				try {
					String errorMessage = "3rd party bug: " + "String" + ".format()";
					fmtResultMsg = String.format(fmtMsg, msg);
					fmtResultMsg = Check.Container.NonNullOrEmpty(fmtResultMsg, errorMessage);
				} catch (NullPointerException e) {
					Logger.logDeviceRuntimeError("String.format() failed for non-null fmtMsg: '"
							+ fmtMsg + "'; toast will not be shown; msg: " + msg, e);
					return;
				} catch (EmptyArgumentException e) {
					Logger.logDeviceRuntimeError("String.format() failed for non-empty fmtMsg: '"
							+ fmtMsg + "'; toast will not be shown; msg: " + msg, e);
					return;
				} catch (IllegalFormatException e) {
					Logger.logEppClientInternalRuntimeError("invalid format message: '" + fmtMsg
							+ "'; toast will not be shown; msg: " + msg, e);
					return;
				}

				// Toast.makeText needs a Looper on the calling thread, so off the main thread the
				// toast is posted to the main looper instead of shown directly.
				final boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
				Logger.logTrace("isUIThread: " + isUIThread);
				if (isUIThread) {
					showFromUIThread(applicationContextForToast, fmtResultMsg);
				} else {
					showFromWorkerThread(applicationContextForToast, fmtResultMsg);
				}
			}
		}
	}

	/*
	 * @throws NullPointerException if the specified applicationContext is null.
	 * @throws IllegalArgumentException if the specified applicationContext !=
	 * applicationContext.getApplicationContext().
	 * @throws NullPointerException if the specified msg is null.
	 * @throws EmptyArgumentException if the specified msg is empty.
	 * @throws IllegalArgumentException if called not from UI thread.
	 */
	private static void showFromUIThread(final Context applicationContext, final CharSequence msg) {
		Assert.Argument.NonNull(applicationContext, "applicationContext");
		Assert.Expression.True(applicationContext == applicationContext
				.getApplicationContext(), "illegal argument: applicationContext != "
				+ "applicationContext.getApplicationContext()");
		Assert.Argument.NonNullOrEmpty(msg, "msg");
		Assert.Expression.True(Looper.myLooper() == Looper.getMainLooper(),
				"must be called from UI thread");

		final int duration = Toast.LENGTH_LONG;
		// Runtime failures from Toast are logged, so showing a toast never throws to the caller.
		try {
			Toast.makeText(applicationContext, msg, duration).show();
		} catch (RuntimeException e) {
			Logger.logDeviceRuntimeError("unexpected runtime exception; failed to show toast; msg: "
					+ msg, e);
		}
	}

	/*
	 * @throws NullPointerException if the specified applicationContext is null.
	 * @throws IllegalArgumentException if the specified applicationContext !=
	 * applicationContext.getApplicationContext().
	 * @throws NullPointerException if the specified msg is null.
	 * @throws EmptyArgumentException if the specified msg is empty.
	 * @throws IllegalArgumentException if called not from worker thread.
	 */
	private static void showFromWorkerThread(final Context applicationContext,
			final CharSequence msg) {
		Assert.Argument.NonNull(applicationContext, "applicationContext");
		Assert.Expression.True(applicationContext == applicationContext
				.getApplicationContext(), "illegal argument: applicationContext != "
				+ "applicationContext.getApplicationContext()");
		Assert.Argument.NonNullOrEmpty(msg, "msg");
		Assert.Expression.True(Looper.myLooper() != Looper.getMainLooper(),
				"must be called from worker thread");

		// post() returns at once. The toast appears later, when the main thread runs
		// ToastRunnable, whose run() re-checks the thread.
		final Handler toastHandler = new Handler(Looper.getMainLooper());
		toastHandler.post(new ToastRunnable(applicationContext, msg));
	}

	/**
	 * The class holds static methods only and is not instantiable.
	 */
	@SuppressWarnings("unused")
	private EppToast() {
	}

	private static class ToastRunnable implements Runnable {

		/**
		 * Constructor.
		 * @param applicationContext application context
		 * @param msg the message
		 * @throws NullPointerException if the specified applicationContext is null.
		 * @throws IllegalArgumentException if the specified applicationContext !=
		 * applicationContext.getApplicationContext().
		 * @throws NullPointerException if the specified msg is null.
		 * @throws EmptyArgumentException if the specified msg is empty.
		 */
		public ToastRunnable(final Context applicationContext, final CharSequence msg) {

			Assert.Argument.NonNull(applicationContext, "applicationContext");
			Assert.Expression.True(applicationContext == applicationContext
					.getApplicationContext(), "illegal argument: applicationContext != "
					+ "applicationContext.getApplicationContext()");
			Assert.Argument.NonNullOrEmpty(msg, "msg");

			applicationContext_ = applicationContext;
			msg_ = msg;
		}

		public void run() {
			Assert
					.Expression.True(Looper.myLooper() == Looper.getMainLooper(),
							"must be called from UI thread");
			showFromUIThread(applicationContext_, msg_);
		}

		/** Application context. */
		private final Context applicationContext_;

		/** Message. */
		private final CharSequence msg_;
	}
}
