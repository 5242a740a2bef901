/* Stand-in for the Kroll runtime. */
package org.appcelerator.kroll;

import java.util.ArrayList;

import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.mozilla.javascript.*;

public class KrollModulePrototype extends Proxy {
	private static final KrollModulePrototype krollModulePrototype = new KrollModulePrototype();

	static {
		// Only addEventListener is defined here; Titanium proxies also offer removeEventListener
		// and fireEvent.
		krollModulePrototype.put("addEventListener", krollModulePrototype, new LambdaFunction(
				krollModulePrototype, 2, (cx, scope, thisObj, args) -> {
					KrollProxy proxy = (KrollProxy) ((Proxy) thisObj).getProxy();
					proxy.listeners.computeIfAbsent(Context.toString(args[0]), name -> new ArrayList<>())
							.add((Function) args[1]);
					return Undefined.instance;
				}));
	}

	public static KrollModulePrototype getProxyPrototype() {
		return krollModulePrototype;
	}

	@Override
	public String getClassName() {
		return "KrollModule";
	}
}
