/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll;

import java.util.*;

import org.mozilla.javascript.*;

import android.app.Activity;

public class KrollProxy implements KrollProxySupport {
	private static Activity activity;
	final HashMap<String, ArrayList<Function>> listeners = new HashMap<>();
	private Scriptable rhinoObject;

	public static KrollProxy createProxy(Class<? extends KrollProxy> proxyClass, Object rhinoObject,
			Object[] args, String creationUrl) {
		try {
			KrollProxy proxy = proxyClass.getDeclaredConstructor().newInstance();
			proxy.rhinoObject = (Scriptable) rhinoObject;
			return proxy;
		} catch (ReflectiveOperationException e) {
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	public static void setActivity(Activity current) {
		activity = current;
	}

	public Activity getActivity() {
		return activity;
	}

	public void fireEvent(String eventName, Map<String, ?> data) {
		Context cx = Context.enter();
		try {
			Scriptable scope = ScriptableObject.getTopLevelScope(rhinoObject);
			Scriptable event = cx.newObject(scope);
			// Events here carry only the data's properties, whereas Titanium also sets type and
			// source on each event.
			data.forEach((name, value) -> ScriptableObject.putProperty(event, name, value));
			for (Function listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
				listener.call(cx, scope, rhinoObject, new Object[] { event });
			}
		} finally {
			Context.exit();
		}
	}
}
