/*
 * Checked exception that carries only a message string and adds no fields of its own.
 */
package hu.dalvotra.android.lire.backend;

public class ANGLLoginException extends Exception {

	private static final long serialVersionUID = 3171137935892715892L;

	public ANGLLoginException(final String msg) {
		super(msg);
	}

}
