/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll.runtime.rhino;

import org.appcelerator.kroll.KrollProxySupport;
import org.mozilla.javascript.*;

public abstract class Proxy extends IdScriptableObject {
	protected boolean isModule;
	private KrollProxySupport proxy;

	protected Proxy() {
		if (getMaxPrototypeId() > 0) {
			activatePrototypeMap(getMaxPrototypeId());
		}
	}

	public KrollProxySupport getProxy() {
		return proxy;
	}

	protected Scriptable getRhinoObject() {
		return this;
	}

	protected Class<? extends Proxy> getParent() {
		return null;
	}

	protected KrollProxySupport createProxy(String creationUrl, Object[] args) {
		return null;
	}

	protected int getMaxPrototypeId() {
		return 0;
	}

	public Scriptable jsConstructor(Scriptable scope, Object[] args) {
		try {
			Proxy object = getClass().getDeclaredConstructor().newInstance();
			object.setParentScope(scope);
			object.proxy = object.createProxy(null, args);
			return object;
		} catch (ReflectiveOperationException e) {
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}
}
