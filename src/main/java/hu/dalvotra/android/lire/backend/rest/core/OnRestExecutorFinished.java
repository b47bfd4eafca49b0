/*
 * Package-private callback reporting which RestExecuteTask finished with a result or an exception.
 */
package hu.dalvotra.android.lire.backend.rest.core;

interface OnRestExecutorFinished {

	void onFinish(RestExecuteTask task, Object result);

	void onException(RestExecuteTask task, Exception e);
}
