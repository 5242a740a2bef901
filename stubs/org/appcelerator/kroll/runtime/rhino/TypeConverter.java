/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll.runtime.rhino;

import java.util.HashMap;

import org.mozilla.javascript.*;

public class TypeConverter {
	public static String jsObjectToJavaString(Object value, Scriptable scope) {
		return Context.toString(value);
	}

	public static Object jsObjectToJavaObject(Object value, Scriptable scope) {
		if (value instanceof NativeArray) {
			return ((NativeArray) value).toArray();
		}
		if (value instanceof NativeObject) {
			HashMap<String, Object> map = new HashMap<>();
			((NativeObject) value).forEach((key, field) -> map.put(key.toString(), jsObjectToJavaObject(field, scope)));
			return map;
		}
		return value instanceof CharSequence ? value.toString() : value;
	}
}
