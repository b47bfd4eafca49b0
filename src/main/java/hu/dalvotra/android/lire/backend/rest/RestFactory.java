package hu.dalvotra.android.lire.backend.rest;

import hu.dalvotra.android.lire.backend.rest.core.RestBase;

/**
 * Factory for Rest Objects.
 * 
 * Guarantees that only one Rest object will be create for every object in the application.
 * 
 */
public class RestFactory {
	/**
	 * Created once when the class loads, so every caller shares these three instances for the
	 * app's lifetime. Any data the stateful ones keep between calls is seen by all callers.
	 */
	private static StatefulRest statefullRest = new StatefulRest();
	private static NonStatefullRest nonStatefullRest = new NonStatefullRest();
	private static StatefulRestWithHeader statefulRestWithHeader = new StatefulRestWithHeader();
	
	/**
	 * Returns a stateful Rest object.
	 * Guarantees that only on Rest object will be create for the application.
	 */
	public static RestBase getStatefullRest(){
		return statefullRest;
	}
	
	/**
	 * Returns a simple Rest object which do not store any data
	 * between rest calls. 
	 * Guarantees that only on Rest object will be create for the application.
	 */
	public static RestBase getSimpleRest(){
		return nonStatefullRest;
	}
	
	/**
	 * Returns the shared StatefulRestWithHeader object.
	 * Guarantees that only on Rest object will be create for the application.
	 */
	public static StatefulRestWithHeader getStatefulRestWithHeader(){
		return statefulRestWithHeader;
	}

}
