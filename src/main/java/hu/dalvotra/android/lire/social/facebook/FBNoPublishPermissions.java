/*
 * Checked exception raised when the current Facebook token lacks publish permission.
 */
package hu.dalvotra.android.lire.social.facebook;

public class FBNoPublishPermissions extends Exception {
	
	private static final long serialVersionUID = 1600807759506013193L;
	
	
	public FBNoPublishPermissions(String msg) {
		super(msg);
	}

}
