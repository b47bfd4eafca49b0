/*
 * Public callback that receives a REST call's result or the exception it raised.
 */
package hu.dalvotra.android.lire.backend.rest.core;

public interface RestCallFinishListener {

	void onFinish(Object result);
	
	void onException(Exception e);
}
