/*
 * Hosts a JavaScript file in Rhino under Robolectric, with the module reachable through require
 * and output gathered through print. run routes the Market BIND intent to the in-process
 * MarketBillingService and sets the activity the module reads. It then builds the module's script
 * object from the generated bindings and evaluates the script. Finally it drains the main looper,
 * so that queued bind callbacks, broadcasts and the events they fire all run before it returns.
 */
package ti.inappbilling;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.*;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.runtime.rhino.KrollBindings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.*;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

/** The host: runs the script file -Dapp with the Market stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34, manifest = Config.NONE)
public class ExampleApp {
	final Application application = RuntimeEnvironment.getApplication();
	final MarketBillingService market = new MarketBillingService(application);
	/**
	 * Holds one line per print call. Tests read it after run.
	 */
	final StringBuilder printed = new StringBuilder();

	@Test
	public void main() throws Exception {
		// The app system property picks the script. Without it, example/app.js is read relative to
		// the working directory.
		run(Files.readString(Path.of(System.getProperty("app", "example/app.js"))));
		System.out.print(printed);
	}

	void run(String script) throws Exception {
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		// This must come before the script, because the module calls getActivity both to bind and
		// to fill each request's package name.
		KrollProxy.setActivity(Robolectric.setupActivity(Activity.class));
		Context cx = Context.enter();
		try {
			// Level -1 makes Rhino interpret the script rather than compile it to classes.
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			// Registers the generated binding class so that the lookup below finds it. Without
			// this call the lookup returns null.
			inappbillingGeneratedBindings.init();
			Scriptable billing = KrollBindings.getExternalBinding("ti.inappbilling.InappbillingModule")
					.getDeclaredConstructor().newInstance().jsConstructor(scope, new Object[0]);
			// require ignores its argument and always returns this same module object.
			scope.put("require", scope, new LambdaFunction(scope, 1, (c, s, t, args) -> billing));
			scope.put("print", scope, new LambdaFunction(scope, 1, (c, s, t, args) -> {
				printed.append(Context.toString(args[0])).append('\n');
				return Undefined.instance;
			}));
			cx.evaluateString(scope, script, "app.js", 1, null);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Context.exit();
		}
	}
}
