/*
 * Maps public fields marked with Key between plain objects and org.json objects, using each
 * field's name as the JSON key. convertTo builds a new instance and fills it with values made by
 * the supplied value factory. convertFrom walks the same fields the other way, recursing into
 * nested objects and lists through convertValueToJSON.
 */
package hu.dalvotra.android.lire.backend.rest.core;

import hu.dalvotra.android.lire.backend.rest.core.factory.IDaoValueFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaoConverter {

	/**
	 * Needs a public no-argument constructor, and getFields sees only public fields, inherited
	 * ones included.
	 */
	public static <T> T convertTo(JSONObject json, Class<T> clazz,
			IDaoValueFactory valueFactory) throws IllegalAccessException,
			InstantiationException, JSONException {
		T dao = clazz.newInstance();
		Field[] fields = clazz.getFields();

		for (Field field : fields) {
			Annotation keyAnnotation = field.getAnnotation(Key.class);
			if (keyAnnotation != null) {
				Object jsonObj = null;
				try {
					jsonObj = json.get(field.getName());
				} catch (JSONException e) {
					continue;
				}

				// An explicit JSON null is skipped too, so the factory never receives the null
				// marker.
				if (jsonObj != null && jsonObj != JSONObject.NULL) {

					Object value = valueFactory.createValueForField(field,
							jsonObj);
					field.set(dao, value);
				}
			}
		}

		return dao;
	}

	public static JSONObject convertFrom(Object dao)
			throws IllegalArgumentException, IllegalAccessException,
			JSONException {
		JSONObject retJSON = new JSONObject();

		Field[] fields = dao.getClass().getFields();
		for (Field field : fields) {
			Annotation keyAnnotation = field.getAnnotation(Key.class);
			if (keyAnnotation != null) {
				Object fieldValue = field.get(dao);
				Object jsonValue = convertValueToJSON(field, fieldValue);
				retJSON.put(field.getName(), jsonValue);
			}
		}

		return retJSON;
	}

	private static Object convertValueToJSON(final Field field,
			final Object fieldValue) throws IllegalArgumentException, JSONException,
			IllegalAccessException {
		Object retValue;
		if (fieldValue == null) {
			retValue = JSONObject.NULL;
		} else {
			// Only fields declared exactly as List become arrays; Boolean, Integer, Long, Float,
			// Double and String elements go in as they are, and other elements are converted by
			// convertFrom.
			if (field.getType() == List.class) {
				retValue = new JSONArray();

				List< ? > list = (List< ? >) fieldValue;

				for (int i = 0; i < list.size(); ++i) {

					Object obj = list.get(i);

					if (isPrimitiveClass(obj.getClass())) {
						((JSONArray) retValue).put(obj);
					} else {
						((JSONArray) retValue).put(i, convertFrom(list.get(i)));
					}
				}
			} else {
				// Nested objects recurse, so only their Key fields reach the output.
				retValue = isPrimitiveField(field) ? fieldValue : convertFrom(fieldValue);
			}
		}

		return retValue;
	}

	private static boolean isPrimitiveField(Field field) {
		Class< ? > clazz = field.getType();

		return clazz.isPrimitive() || Boolean.class == clazz || Integer.class == clazz
				|| Long.class == clazz || Float.class == clazz
				|| Double.class == clazz || String.class == clazz;
	}

	private static boolean isPrimitiveClass(Class< ? extends Object> clazz) {
		return Boolean.class == clazz || Integer.class == clazz
				|| Long.class == clazz || Float.class == clazz
				|| Double.class == clazz || String.class == clazz;
	}
}
