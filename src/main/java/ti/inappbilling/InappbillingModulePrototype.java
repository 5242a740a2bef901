/*
 * Exposes the Java InappbillingModule proxy's billing methods and read-only constants to Rhino
 * JavaScript. The constructor installs the constants and lets the first instance of exactly this
 * class become the shared root prototype. When script looks up a property, findPrototypeId maps
 * its name to a numeric id and initPrototypeId binds that id to a named function with its arity.
 * execIdCall then routes each call to the matching wrapper method. Each wrapper unwraps the Java
 * proxy from the JavaScript receiver, checks and converts arguments, calls the proxy, and rethrows
 * any failure as a script runtime exception; dispose clears the root.
 */
package ti.inappbilling;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModulePrototype;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxySupport;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class InappbillingModulePrototype extends KrollModulePrototype {
	// start prototype property Ids
	private static final int Id_constructor = 1;
	private static final int Id_setPublicKey = 2;
	private static final int Id_restoreTransactions = 3;
	private static final int Id_startBillingService = 4;
	private static final int Id_getPurchaseInformation = 5;
	private static final int Id_requestPurchase = 6;
	private static final int Id_confirmNotifications = 7;
	private static final int Id_checkBillingSupported = 8;
	/**
	 * Must equal the highest Id above, because getMaxPrototypeId reports it as the upper bound of
	 * this class's prototype ids; a new method needs its own Id and a raised maximum.
	 */
	public static final int MAX_PROTOTYPE_ID = 8;
	public static final int MAX_INSTANCE_ID = -1;
	// end of prototype property Ids
	private static final String CLASS_TAG = "InappbillingModule";
	/**
	 * Shared root prototype: set by the first constructor call on this exact class, cleared by
	 * dispose, and read by getProxyPrototype and getPrototype.
	 */
	private static InappbillingModulePrototype inappbillingModulePrototype;
	private static final String TAG = "InappbillingModulePrototype";
	/**
	 * Being static final, this is read once when the class initializes, so wrapper debug logging
	 * follows TiConfig.LOGD as it stood then.
	 */
	private static final boolean DBG = TiConfig.LOGD;

	public static InappbillingModulePrototype getProxyPrototype() {
		return inappbillingModulePrototype;
	}

	public static void dispose() {
		inappbillingModulePrototype = null;
	}

	public InappbillingModulePrototype() {
		// A subclass instance never becomes the root, and once a root is held later instances
		// leave it in place until dispose clears it.
		if (inappbillingModulePrototype == null
				&& getClass().equals(InappbillingModulePrototype.class)) {
			inappbillingModulePrototype = this;
		}
		isModule = true;
		// initialize readonly constant properties
		putConst("RESULT_USER_CANCELED", this, Integer.valueOf(1));
		putConst("SUCCESS", this, Integer.valueOf(0));
		putConst("UNKNOWN_NONCE", this, Integer.valueOf(3));
		putConst("NOTIFY_EVENT", this, "inappnotify");
		putConst("RESULT_DEVELOPER_ERROR", this, Integer.valueOf(5));
		putConst("RESULT_SERVICE_UNAVAILABLE", this, Integer.valueOf(2));
		putConst("RESPONSE_EVENT", this, "response");
		putConst("SIGNATURE_ERROR", this, Integer.valueOf(2));
		putConst("RESULT_ITEM_UNAVAILABLE", this, Integer.valueOf(4));
		putConst("NULL_DATA", this, Integer.valueOf(1));
		putConst("SECEXCEPTION", this, Integer.valueOf(2));
		putConst("RESULT_BILLING_UNAVAILABLE", this, Integer.valueOf(3));
		putConst("PUBLIC_KEY_NULL", this, Integer.valueOf(4));
		putConst("SIGNATURE_VERIFIED", this, Integer.valueOf(0));
		putConst("ON_CONNECT_EVENT", this, "onConnect");
		putConst("ON_BIND_EVENT", this, "onBind");
		putConst("PURCHASE_STATE_CHANGED_EVENT", this,
				"purchasestatechanged");
		putConst("FAILED", this, Integer.valueOf(1));
		putConst("RESULT_ERROR", this, Integer.valueOf(6));
		putConst("RESULT_OK", this, Integer.valueOf(0));
	}

	@Override
	public Scriptable getPrototype() {
		// The root hands back KrollModulePrototype's root, giving the chain instance, then this
		// module's root, then KrollModule's root; any other instance returns this module's root,
		// which is null after dispose.
		if (this == inappbillingModulePrototype) {
			// we are the root, so return the KrollModule's prototype instead
			return KrollModulePrototype.getProxyPrototype();
		}
		return inappbillingModulePrototype;
	}

	@Override
	protected Class<? extends Proxy> getParent() {
		// Names the same parent class whose root getPrototype links to.
		return KrollModulePrototype.class;
	}

	@Override
	protected KrollProxySupport createProxy(String creationUrl, Object[] args) {
		// Builds the Java InappbillingModule behind a new script object from this object's Rhino
		// peer, the constructor arguments and the creation URL.
		return KrollProxy.createProxy(InappbillingModule.class,
				getRhinoObject(), args, creationUrl);
	}

	// start method section
	public void setPublicKey(Context jsContext, Scriptable jsThis,
			Object[] args) {
		// jsThis is the receiver execIdCall found on the prototype chain. A null receiver fails at
		// getProxy, and one of another type fails at the cast; like every error here, that reaches
		// script through throwAsScriptRuntimeEx.
		if (DBG) {
			Log.d(TAG, "setPublicKey()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			// Only a minimum count is enforced: extra arguments are ignored, and a missing one
			// becomes a script error instead of a call with nothing.
			if (args.length < 1) {
				throw new IllegalArgumentException(
						"setPublicKey: Invalid number of arguments. Expected 1 but got "
								+ args.length);
			}
			String arg0 = TypeConverter.jsObjectToJavaString(args[0], jsThis);
			proxy.setPublicKey(arg0);
		} catch (Throwable t) {
			// Wraps any Throwable, checked or unchecked, as a Rhino script exception so the
			// JavaScript caller can catch it.
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void restoreTransactions(Context jsContext, Scriptable jsThis,
			Object[] args) {
		if (DBG) {
			Log.d(TAG, "restoreTransactions()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			// Takes no arguments; any passed from script are ignored.
			proxy.restoreTransactions();
		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void startBillingService(Context jsContext, Scriptable jsThis,
			Object[] args) {
		if (DBG) {
			Log.d(TAG, "startBillingService()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			proxy.startBillingService();
		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void getPurchaseInformation(Context jsContext, Scriptable jsThis,
			Object[] args) {
		if (DBG) {
			Log.d(TAG, "getPurchaseInformation()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			if (args.length < 1) {
				throw new IllegalArgumentException(
						"getPurchaseInformation: Invalid number of arguments. Expected 1 but got "
								+ args.length);
			}
			// The cast requires the converted argument to be a HashMap; a script value that
			// converts to anything else throws ClassCastException, reported to script like other
			// errors.
			HashMap arg0 = (HashMap) TypeConverter.jsObjectToJavaObject(
					args[0], jsThis);
			proxy.getPurchaseInformation(arg0);
		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void requestPurchase(Context jsContext, Scriptable jsThis,
			Object[] args) {
		if (DBG) {
			Log.d(TAG, "requestPurchase()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			if (args.length < 1) {
				throw new IllegalArgumentException(
						"requestPurchase: Invalid number of arguments. Expected 1 but got "
								+ args.length);
			}
			// Same single-map contract as getPurchaseInformation.
			HashMap arg0 = (HashMap) TypeConverter.jsObjectToJavaObject(
					args[0], jsThis);
			proxy.requestPurchase(arg0);
		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void confirmNotifications(Context jsContext, Scriptable jsThis,
			Object[] args) {
		if (DBG) {
			Log.d(TAG, "confirmNotifications()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			if (args.length < 1) {
				throw new IllegalArgumentException(
						"confirmNotifications: Invalid number of arguments. Expected 1 but got "
								+ args.length);
			}
			// Same single-map contract as getPurchaseInformation.
			HashMap arg0 = (HashMap) TypeConverter.jsObjectToJavaObject(
					args[0], jsThis);
			proxy.confirmNotifications(arg0);
		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void checkBillingSupported(Context jsContext, Scriptable jsThis,
			Object[] args) {
		if (DBG) {
			Log.d(TAG, "checkBillingSupported()");
		}
		try {
			InappbillingModule proxy = (InappbillingModule) ((Proxy) jsThis)
					.getProxy();
			proxy.checkBillingSupported();
		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	@Override
	protected int getMaxPrototypeId() {
		return MAX_PROTOTYPE_ID;
	}

	@Override
	protected int findPrototypeId(String s) {
		// A candidate name is chosen by length and then confirmed by comparison. For example,
		// "setPublicKey" has length 12, selects id 2 and matches; "setPublicKeY" also has length
		// 12 but fails the comparison and yields 0, meaning not a prototype property here.
		int id = 0;
		String X = null;
		switch (s.length()) {
		case 11:
			X = "constructor";
			id = Id_constructor;
			break;
		case 12:
			X = "setPublicKey";
			id = Id_setPublicKey;
			break;
		case 15:
			X = "requestPurchase";
			id = Id_requestPurchase;
			break;
		case 19:
			// Both 19-character names are told apart by their first character: 'r' selects
			// restoreTransactions, 's' startBillingService; any other leaves id 0.
			int c = s.charAt(0);
			if (c == 'r') {
				X = "restoreTransactions";
				id = Id_restoreTransactions;
			} else if (c == 's') {
				X = "startBillingService";
				id = Id_startBillingService;
			}
			break;
		case 20:
			X = "confirmNotifications";
			id = Id_confirmNotifications;
			break;
		case 21:
			X = "checkBillingSupported";
			id = Id_checkBillingSupported;
			break;
		case 22:
			X = "getPurchaseInformation";
			id = Id_getPurchaseInformation;
			break;
		}
		// The identity test is a shortcut for the same String object; equals decides the rest. A
		// null X, from an unlisted length or first letter, keeps id 0.
		if (X != null && X != s && !X.equals(s))
			id = 0;
		return id;
	}

	@Override
	protected void initPrototypeId(int id) {
		// Arity is the declared parameter count JavaScript sees as the function's length; the
		// wrappers still check argument counts themselves.
		String name;
		int arity;
		switch (id) {
		case Id_constructor:
			arity = 0;
			name = "constructor";
			break;
		case Id_setPublicKey:
			arity = 1;
			name = "setPublicKey";
			break;
		case Id_restoreTransactions:
			arity = 0;
			name = "restoreTransactions";
			break;
		case Id_startBillingService:
			arity = 0;
			name = "startBillingService";
			break;
		case Id_getPurchaseInformation:
			arity = 1;
			name = "getPurchaseInformation";
			break;
		case Id_requestPurchase:
			arity = 1;
			name = "requestPurchase";
			break;
		case Id_confirmNotifications:
			arity = 1;
			name = "confirmNotifications";
			break;
		case Id_checkBillingSupported:
			arity = 0;
			name = "checkBillingSupported";
			break;
		default:
			// Ids this class does not define go to the parent prototype.
			super.initPrototypeId(id);
			return;
		}
		// CLASS_TAG marks the function so execIdCall can recognize it as one created here.
		initPrototypeMethod(CLASS_TAG, id, name, arity);
	}

	@Override
	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args) {
		// Functions carrying another class's tag are dispatched by the parent.
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}

		// Walks up from the receiver until it reaches an InappbillingModulePrototype, so calls on
		// objects inheriting from the module still work; if none is found thisObj ends as null.
		while (thisObj != null && !(thisObj instanceof InappbillingModulePrototype)) {
			thisObj = thisObj.getPrototype();
		}

		int methodId = f.methodId();

		switch (methodId) {
		case Id_constructor: {
			// Only the constructor id returns a new object; every wrapper below returns undefined
			// to script.
			return jsConstructor(scope, args);
		}

		case Id_setPublicKey: {
			setPublicKey(cx, thisObj, args);
			return Undefined.instance;
		}

		case Id_restoreTransactions: {
			restoreTransactions(cx, thisObj, args);
			return Undefined.instance;
		}

		case Id_startBillingService: {
			startBillingService(cx, thisObj, args);
			return Undefined.instance;
		}

		case Id_getPurchaseInformation: {
			getPurchaseInformation(cx, thisObj, args);
			return Undefined.instance;
		}

		case Id_requestPurchase: {
			requestPurchase(cx, thisObj, args);
			return Undefined.instance;
		}

		case Id_confirmNotifications: {
			confirmNotifications(cx, thisObj, args);
			return Undefined.instance;
		}

		case Id_checkBillingSupported: {
			checkBillingSupported(cx, thisObj, args);
			return Undefined.instance;
		}
		} // end of switch

		// Reached only for a tagged function whose id has no case here.
		throw new IllegalArgumentException(String.valueOf(methodId));
	}

	@Override
	public String getClassName() {
		return "InappbillingModule";
	}
}
