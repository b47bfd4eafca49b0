/*
 * Decides what value a reflected field receives from a JSON cell while JSON is converted into
 * response objects. Fields declared as Boolean, Integer, Long, Float, Double or String take the
 * cell unchanged. A List field fed a JSONArray becomes an ArrayList of converted items. Any other
 * field gets a JSONObject cell converted through DaoConverter with this same factory, or null for
 * any other cell. List items typed as BroadcastElementResponse go through BroadcastElementFactory,
 * so each one gets its concrete subclass.
 */
package hu.dalvotra.android.lire.backend.rest.core.factory;

import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.backend.rest.core.DaoConverter;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaoValueFactory implements IDaoValueFactory {

	/**
	 * The check uses the declared field type, not the cell's type. So a String field receives the
	 * cell object as it is, whatever JSON value it holds.
	 */
	public Object createValueForField(Field field, Object cellValue) throws JSONException, IllegalAccessException, InstantiationException {
		Object result = cellValue;
		
		if(!isPrimitiveWrapperClass(field.getType()) && field.getType() != String.class) {
			if(canConvertToList(field, cellValue)) {
				result = createList(field, cellValue); 
			} else if(cellValue instanceof JSONObject) {
				result = DaoConverter.convertTo((JSONObject) cellValue, field.getType(), this);
			} else {
				result = null;
			}
		}
		
		return result;
	}

	@SuppressWarnings("rawtypes")
	private boolean isPrimitiveWrapperClass(Class fieldClass) {
		// Only these five wrapper classes, plus String checked by the caller, pass a cell value
		// through unchanged.
		return fieldClass==Boolean.class || fieldClass==Integer.class || fieldClass==Long.class 
				|| fieldClass==Float.class || fieldClass==Double.class;
	}

	private boolean canConvertToList(Field field, Object cellValue) {
		return field.getType() == List.class && cellValue instanceof JSONArray;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<?> createList(Field field, Object cellValue) throws JSONException, IllegalAccessException, InstantiationException {
		// The element class comes from the field's generic signature. The field must therefore be
		// declared as List<X> with a concrete class X for these casts to succeed.
		ParameterizedType listType = (ParameterizedType) field.getGenericType();
		Class listClassGeneric = (Class) listType.getActualTypeArguments()[0];
		List list = new ArrayList();
		JSONArray subList = (JSONArray) cellValue;
		for(int i=0; i<subList.length(); i++) {
			// Every array element must be a JSON object, because getJSONObject throws
			// JSONException otherwise. An empty array gives an empty list.
			JSONObject o = subList.getJSONObject(i);
			Object value = createListItem(o, listClassGeneric);
			list.add(value);
		}
		return list;
	}
	
	@SuppressWarnings("rawtypes")
	private Object createListItem(JSONObject o, Class listClassGeneric) throws JSONException, IllegalAccessException, InstantiationException {
		return listClassGeneric == BroadcastElementResponse.class?
				BroadcastElementFactory.createFrom(o, this):
				DaoConverter.convertTo(o, listClassGeneric, this);
	}
}
