package hu.dalvotra.android.lire.backend.rest.core;

import android.os.Handler;
import android.os.Looper;

import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil.OnLoginStateChangeListener;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the REST clients. Every do* call starts a RestExecuteTask on a shared executor, so
 * requests run in parallel and may be started from any thread. The callback, which may be null,
 * is called on the main thread.
 * 
 * Relative URLs are appended to the lire.server.url system property, read on every call, which
 * must end with a slash.
 */
public abstract class RestBase {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private static OnLoginStateChangeListener loginStateChangeListener;

	/**
	 * Hands the task's outcome to its callback on the main thread. An HTTP 401 is first reported
	 * to the login state listener through onLoginRequired.
	 */
	private final OnRestExecutorFinished finishListener = new OnRestExecutorFinished() {

		@Override
		public void onFinish(final RestExecuteTask task, final Object result) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (task.callback != null) {
						task.callback.onFinish(result);
					}
				}
			});
		}

		@Override
		public void onException(final RestExecuteTask task, final Exception e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (e instanceof LoginRequiredException && loginStateChangeListener != null) {
						loginStateChangeListener.onLoginRequired();
					}
					if (task.callback != null) {
						task.callback.onException(e);
					}
				}
			});
		}
	};

	/**
	 * Only onLoginRequired is called, whenever any client gets an HTTP 401.
	 */
	public static void setOnLoginStateChangeListener(OnLoginStateChangeListener listener) {
		loginStateChangeListener = listener;
	}

	public RestExecuteTask doGet(String url, Class< ? > responseClass, RestCallFinishListener callback) {
		return execute("GET", serverUrl() + url, null, responseClass, callback);
	}

	/**
	 * A null request sends no body.
	 */
	public RestExecuteTask doPost(String url, Object request, Class< ? > responseClass, RestCallFinishListener callback) {
		return execute("POST", serverUrl() + url, request, responseClass, callback);
	}

	public RestExecuteTask doPut(String url, Object request, Class< ? > responseClass, RestCallFinishListener callback) {
		return execute("PUT", serverUrl() + url, request, responseClass, callback);
	}

	public RestExecuteTask doDelete(String url, Class< ? > responseClass, RestCallFinishListener callback) {
		return execute("DELETE", serverUrl() + url, null, responseClass, callback);
	}

	/**
	 * GET on an absolute URL. The answer body is not parsed, so the callback gets null.
	 */
	public RestExecuteTask doNonRestGet(String absoluteUrl, RestCallFinishListener callback) {
		return execute("GET", absoluteUrl, null, null, callback);
	}

	private RestExecuteTask execute(String method, String url, Object request, Class< ? > responseClass,
			RestCallFinishListener callback) {
		RestExecuteTask task = new RestExecuteTask(this, method, url, request, responseClass, callback, finishListener);
		EXECUTOR.execute(task);
		return task;
	}

	private static String serverUrl() {
		return System.getProperty("lire.server.url", "http://localhost:8080/");
	}

	/**
	 * Called on the worker thread before the request is sent, to add headers such as cookies.
	 */
	protected void beforeRequest(HttpURLConnection connection) {
	}

	/**
	 * Called on the worker thread once the response headers have arrived, whatever the status.
	 */
	protected void afterResponse(HttpURLConnection connection) {
	}
}
