package hu.dalvotra.android.lire.ui.core;

/**
 * Implemented by screens that may consume the back key themselves.
 */
public interface BackPressAware {

	/**
	 * Called when the back key is pressed.
	 * 
	 * @return whether the back press has been handled
	 */
	public boolean onBackPressed();
	
}
