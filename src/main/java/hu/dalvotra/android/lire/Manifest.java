/*
 * Holds the app's custom permission name strings as constants, grouped in the nested permission
 * class.
 */
package hu.dalvotra.android.lire;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "hu.dalvotra.android.lire.permission.C2D_MESSAGE";

		public static final String MAPS_RECEIVE = "hu.dalvotra.android.lire.permission.MAPS_RECEIVE";

	}

}
