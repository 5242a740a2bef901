/*
 * Checks the module end to end through ExampleApp. Each test runs example/app.js, sometimes with
 * script appended, and asserts on the printed event lines. pay makes the Market approve checkouts
 * and sign its data, and returns a setPublicKey call with either the matching key or an unrelated
 * one, which decides between verify results 0 and 2. broadcast replays an intent and drains the
 * main looper so that its event is printed before reading.
 */
package ti.inappbilling;

import static org.hamcrest.CoreMatchers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.*;
import java.security.*;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.RhinoException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34, manifest = Config.NONE)
public class InappbillingModuleTest {
	/**
	 * JUnit builds a new instance for each test, so printed output and the Market's orders start
	 * empty every time.
	 */
	private final ExampleApp app = new ExampleApp();

	private String runExample(String more) throws Exception {
		app.run(Files.readString(Path.of("example/app.js")) + more);
		return app.printed.toString();
	}

	/** Pays the Market with a new key; the script sets its public key, or another one. */
	private String pay(boolean sameKey) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		app.market.pay(keys.getPrivate());
		// With sameKey false, a second pair is generated and only its public key reaches the
		// script, so the Market's signatures fail verification with 2.
		byte[] key = (sameKey ? keys : generator.generateKeyPair()).getPublic().getEncoded();
		return "billing.setPublicKey('" + Base64.getEncoder().encodeToString(key) + "');";
	}

	private String broadcast(Intent intent) {
		app.application.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return app.printed.toString();
	}

	@Test
	public void exampleRunsUnpaid() throws Exception {
		String printed = runExample("");
		assertThat(printed, startsWith("onBind {\"result\":0}\nonConnect {}\nresponse {\"responseCode\":0}\n"
				+ "response {\"requestId\":1,\"responseCode\":0}\nresponse {\"requestId\":2,\"responseCode\":0}\n"
				+ "purchasestatechanged {\"result\":4,")); // PUBLIC_KEY_NULL
		// The run ends with the refused checkout: a RESPONSE_CODE broadcast with code 1 for
		// request 1, because the Market was never paid.
		assertThat(printed, endsWith("response {\"requestId\":1,\"responseCode\":1}\n"));
	}

	@Test
	public void bindFails() throws Exception {
		shadowOf(app.application).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		// An unbindable action makes bindService return false, so only onBind with 1 is printed
		// and no onConnect follows.
		assertEquals("onBind {\"result\":1}\n", runExample(""));
	}

	@Test
	public void bindThrows() throws Exception {
		shadowOf(app.application).setThrowInBindService(new SecurityException());
		// A SecurityException from bindService is caught and reported as 2, and nothing further
		// runs.
		assertEquals("onBind {\"result\":2}\n", runExample(""));
	}

	@Test
	public void paidPurchaseIsNotifiedVerifiedAndConfirmed() throws Exception {
		// The listener asks for purchase information and then confirms each notification as it
		// arrives.
		String printed = runExample(pay(true) + "billing.addEventListener('inappnotify', function (e) {"
				+ "billing.getPurchaseInformation({notificationIds: [e.notificationId]});"
				+ "billing.confirmNotifications({notificationIds: [e.notificationId]}); });");
		// (?s) lets .* span lines, while [^\n]* keeps result 0 and player 1 on the same event
		// line.
		assertTrue(printed.matches("(?s).*purchasestatechanged \\{\"result\":0,[^\n]*player 1.*"));
		assertThat(printed, containsString("response {\"requestId\":4,\"responseCode\":0}"));
	}

	@Test
	public void restoreIsVerifiedOnceAndNeedsData() throws Exception {
		assertThat(runExample(pay(true)), containsString("purchasestatechanged {\"result\":0"));
		// Takes the first signed broadcast the Market sent, so it can be replayed.
		Intent sent = shadowOf(app.application).getBroadcastIntents().stream()
				.filter(intent -> intent.hasExtra("inapp_signed_data")).findFirst().get();
		// The replay passes the signature check, but the first delivery already consumed its
		// nonce.
		assertThat(broadcast(sent), containsString("purchasestatechanged {\"result\":3")); // UNKNOWN_NONCE
		// The same action with no extras reaches verify with null data, which gives 1.
		assertThat(broadcast(new Intent(sent.getAction())), containsString("purchasestatechanged {\"result\":1,"));
	}

	@Test
	public void signatureErrorWithAnotherKey() throws Exception {
		assertThat(runExample(pay(false)), containsString("purchasestatechanged {\"result\":2"));
	}

	@Test
	public void missingArgumentIsAScriptError() {
		// Calling requestPurchase without its argument must surface as a Rhino error.
		assertThrows(RhinoException.class, () -> app.run("require('ti.inappbilling').requestPurchase();"));
	}
}
