/*
 * HTTP exception with a fixed message reporting status 401, meaning a login is required.
 */
package hu.dalvotra.android.lire.backend.rest.core;

import org.apache.http.HttpException;

public class LoginRequiredException extends HttpException {

	private static final long serialVersionUID = 1L;

	public LoginRequiredException() {
		super("HTTP Status 401: Login required!");
	}

}
