/*
 * Checked exception raised when the current Facebook token lacks the required read permissions.
 */
package hu.dalvotra.android.lire.social.facebook;

public class FBNoReadPermissions extends Exception {

	private static final long serialVersionUID = 1612807759506013193L;

	
	public FBNoReadPermissions(String msg) {
		super(msg);
	}

}
