/*
 * Connects a script to the Market's version 1 billing service. startBillingService registers a
 * receiver for the Market's three broadcasts and binds the service. Each request method then
 * builds a Bundle through request, hands it to the bound service through send, and reports the
 * synchronous answer as a response event. Later results arrive as broadcasts, which the receiver
 * turns into response, inappnotify and purchasestatechanged events. The service field stays null
 * until onConnect fires, so requests must wait for that event. Nonces issued for restore and
 * purchase-information requests stay in a set until signed data carrying them passes verify, which
 * removes each one it matches.
 */
package ti.inappbilling;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.*;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

public class InappbillingModule extends KrollModule {
	private static final String TAG = "InappbillingModule";
	private static final boolean DBG = TiConfig.LOGD;
	private static final String BILLING = "com.android.vending.billing.";

	/**
	 * Nonces from newNonce not yet seen in verified data. verify removes a match, so the same
	 * signed data delivered twice gives 3 the second time.
	 */
	private final HashSet<Long> nonces = new HashSet<>();
	private IMarketBillingService service;
	/**
	 * Base64 of an X.509-encoded RSA public key. While it is null, any purchase state change that
	 * carries data reports 4.
	 */
	private String publicKey;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IMarketBillingService.Stub.asInterface(binder);
			fireEvent("onConnect", Map.of());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HashMap<String, Object> event = new HashMap<>();
			// Relies on the filter from startBillingService: an action that is neither a response
			// code nor a notification is treated as PURCHASE_STATE_CHANGED.
			if (intent.getAction().equals(BILLING + "RESPONSE_CODE")) {
				// Both extras default to -1 when the broadcast lacks them.
				event.put("requestId", intent.getLongExtra("request_id", -1));
				event.put("responseCode", intent.getIntExtra("response_code", -1));
				fireEvent("response", event);
			} else if (intent.getAction().equals(BILLING + "IN_APP_NOTIFY")) {
				event.put("notificationId", intent.getStringExtra("notification_id"));
				fireEvent("inappnotify", event);
			} else {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				// The verify code goes to the script together with the raw data, and the event
				// fires even when the check fails.
				event.put("result", verify(signedData, signature));
				event.put("signedData", signedData);
				event.put("signature", signature);
				fireEvent("purchasestatechanged", event);
			}
		}
	};

	public void setPublicKey(String key) {
		publicKey = key;
	}

	public void startBillingService() {
		Context context = getActivity();
		IntentFilter filter = new IntentFilter(BILLING + "RESPONSE_CODE");
		filter.addAction(BILLING + "IN_APP_NOTIFY");
		filter.addAction(BILLING + "PURCHASE_STATE_CHANGED");
		// RECEIVER_EXPORTED is needed so that broadcasts sent from another app's process, such as
		// the Market's, reach this receiver.
		context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		int result; // SUCCESS 0, FAILED 1, SECEXCEPTION 2
		try {
			Intent intent = new Intent(BILLING + "MarketBillingService.BIND").setPackage("com.android.vending");
			// A false return means no service matched the intent. That gives 1, and no onConnect
			// follows.
			result = context.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? 0 : 1;
		} catch (SecurityException e) {
			result = 2;
		}
		// onBind fires whatever the outcome, and it comes before onConnect, because the connection
		// callback is delivered later through the main looper.
		fireEvent("onBind", Map.of("result", result));
	}

	public void checkBillingSupported() throws RemoteException {
		send(request("CHECK_BILLING_SUPPORTED"));
	}

	public void requestPurchase(HashMap args) throws Exception {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", (String) args.get("productId"));
		if (args.get("developerPayload") != null) {
			request.putString("DEVELOPER_PAYLOAD", (String) args.get("developerPayload"));
		}
		// The answer may hold a PendingIntent that starts checkout. If it has none, for example on
		// an error code, nothing is sent and only the response event reports the outcome.
		PendingIntent checkout = send(request).getParcelable("PURCHASE_INTENT");
		if (checkout != null) {
			checkout.send();
		}
	}

	public void restoreTransactions() throws RemoteException {
		Bundle request = request("RESTORE_TRANSACTIONS");
		// A fresh nonce is kept so that the signed data this request triggers can be matched in
		// verify.
		request.putLong("NONCE", newNonce());
		send(request);
	}

	public void getPurchaseInformation(HashMap args) throws RemoteException {
		Bundle request = request("GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", newNonce());
		// A call with no notificationIds sends null for NOTIFY_IDS.
		request.putStringArray("NOTIFY_IDS", notifyIds(args));
		send(request);
	}

	public void confirmNotifications(HashMap args) throws RemoteException {
		Bundle request = request("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds(args));
		send(request);
	}

	private Bundle request(String name) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", name);
		// Every request method starts from this Bundle, which names the request, API version 1 and
		// this app's package.
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getActivity().getPackageName());
		return request;
	}

	private Bundle send(Bundle request) throws RemoteException {
		// A synchronous call into the bound service. It needs the service set by onConnect.
		Bundle response = service.sendBillingRequest(request);
		HashMap<String, Object> event = new HashMap<>();
		event.put("responseCode", response.getInt("RESPONSE_CODE"));
		// requestId is added only when the service returned one, so the script can match it to
		// later RESPONSE_CODE broadcasts, which the receiver reports under the same key.
		if (response.containsKey("REQUEST_ID")) {
			event.put("requestId", response.getLong("REQUEST_ID"));
		}
		fireEvent("response", event);
		return response;
	}

	private static String[] notifyIds(HashMap args) {
		Object[] ids = (Object[]) args.get("notificationIds");
		// Each element is turned into its String form, so ['n1', 'n2'] gives {"n1", "n2"}.
		return ids == null ? null : Arrays.stream(ids).map(String::valueOf).toArray(String[]::new);
	}

	private long newNonce() {
		// Any long, negative ones included, can become a nonce.
		long nonce = new SecureRandom().nextLong();
		nonces.add(nonce);
		return nonce;
	}

	/** SIGNATURE_VERIFIED 0, NULL_DATA 1, SIGNATURE_ERROR 2, UNKNOWN_NONCE 3 or PUBLIC_KEY_NULL 4. */
	private int verify(String signedData, String signature) {
		// The checks run in order and the first failure decides. For example, a broadcast with no
		// extras gives 1 even when no key is set.
		if (signedData == null) {
			return 1;
		}
		if (publicKey == null) {
			return 4;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// Verifies SHA1withRSA over the UTF-8 bytes of signedData, using the key decoded from
			// Base64 as an X.509 SubjectPublicKeyInfo.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(signedData.getBytes("UTF-8"));
			// A null or malformed signature, or a bad key, throws into the catch below and also
			// yields 2.
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return 2;
			}
			// The nonce is consumed only after the signature holds. optLong gives 0 when the data
			// has no nonce, so that case returns 3 unless 0 was issued.
			return nonces.remove(new JSONObject(signedData).optLong("nonce")) ? 0 : 3;
		} catch (Exception e) {
			if (DBG) Log.d(TAG, "not verified: " + e);
			return 2;
		}
	}
}
