/*
 * Performs one HTTP call. It opens the connection, lets the owning RestBase add headers, writes
 * the request as JSON, checks the status, and then reads the body and converts it into
 * responseClass. The RestBase hooks run in a fixed order: beforeRequest before any body is
 * written, and afterResponse once the status is known.
 */
package hu.dalvotra.android.lire.backend.rest.core;

import hu.dalvotra.android.lire.backend.rest.core.factory.DaoValueFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * One HTTP call of a RestBase, run on a worker thread. The outcome goes to the
 * OnRestExecutorFinished given by the RestBase: the parsed response (null without a response
 * class), or the exception. An HTTP 401 gives LoginRequiredException, any other non-2xx status an
 * HttpException.
 */
public class RestExecuteTask implements Runnable {

	private final RestBase rest;
	private final String method;
	private final String url;
	private final Object request;
	private final Class< ? > responseClass;
	/**
	 * Package-private because RestBase's finish listener reads it. It may be null.
	 */
	final RestCallFinishListener callback;
	private final OnRestExecutorFinished finishListener;

	RestExecuteTask(RestBase rest, String method, String url, Object request, Class< ? > responseClass,
			RestCallFinishListener callback, OnRestExecutorFinished finishListener) {
		this.rest = rest;
		this.method = method;
		this.url = url;
		this.request = request;
		this.responseClass = responseClass;
		this.callback = callback;
		this.finishListener = finishListener;
	}

	@Override
	public void run() {
		Object result;
		try {
			result = call();
		} catch (Exception e) {
			// Any failure, LoginRequiredException included, goes only to onException, and the
			// return keeps onFinish from also firing.
			finishListener.onException(this, e);
			return;
		}
		finishListener.onFinish(this, result);
	}

	private Object call() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			// Runs before the body is written, because request headers can no longer be set once
			// the output stream is opened.
			rest.beforeRequest(connection);

			if (request != null) {
				byte[] body = DaoConverter.convertFrom(request).toString().getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				// The length is the UTF-8 byte count, not the character count, so "é" counts as 2.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			int status = connection.getResponseCode();
			// getResponseCode sends the request, and the hook then sees every status, so cookies
			// from a 401 or 500 answer are still stored.
			rest.afterResponse(connection);

			// Checked before the 2xx range test, so a 401 gives LoginRequiredException rather than
			// HttpException.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new LoginRequiredException();
			}
			if (status < 200 || status > 299) {
				throw new HttpException("HTTP Status " + status + ": " + connection.getResponseMessage());
			}

			// The body is read even without a responseClass.
			String answer = read(connection.getInputStream());
			if (responseClass == null) {
				return null;
			}
			return DaoConverter.convertTo(new JSONObject(answer), responseClass, new DaoValueFactory());
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
