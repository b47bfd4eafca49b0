/*
 * Maps a reflected field and its raw JSON cell to the value stored in that field.
 */
package hu.dalvotra.android.lire.backend.rest.core.factory;

import java.lang.reflect.Field;

import org.json.JSONException;

public interface IDaoValueFactory {
	Object createValueForField(Field field, Object cellValue) throws JSONException, IllegalAccessException, InstantiationException;
	
}
