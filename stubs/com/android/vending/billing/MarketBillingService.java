/* Stand-in for the Market's billing service, with no UI: it answers unpaid unless a test pays. */
package com.android.vending.billing;

import java.security.*;
import java.util.*;

import org.json.*;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.util.Base64;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final String BILLING = "com.android.vending.billing.";
	private final Context context;
	private final ArrayList<JSONObject> orders = new ArrayList<>();
	private PrivateKey privateKey;
	private long lastRequestId;

	public MarketBillingService(Context context) {
		this.context = context;
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkout(intent);
			}
		}, new IntentFilter(BILLING + "CHECKOUT"), Context.RECEIVER_NOT_EXPORTED);
	}

	/** For tests only: checkouts are paid from now on, and purchase data signed with key. */
	public void pay(PrivateKey key) {
		privateKey = key;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String name = request.getString("BILLING_REQUEST");
		String[] notifyIds = request.getStringArray("NOTIFY_IDS");
		Bundle response = new Bundle();
		if (name.equals("REQUEST_PURCHASE") && request.getString("ITEM_ID") == null
				|| name.matches("GET_PURCHASE_INFORMATION|CONFIRM_NOTIFICATIONS") && notifyIds == null) {
			response.putInt("RESPONSE_CODE", 5); // RESULT_DEVELOPER_ERROR
			return response;
		}
		response.putInt("RESPONSE_CODE", 0); // RESULT_OK
		if (name.equals("CHECK_BILLING_SUPPORTED")) {
			return response;
		}
		long requestId = ++lastRequestId;
		response.putLong("REQUEST_ID", requestId);
		if (name.equals("REQUEST_PURCHASE")) {
			Intent checkout = new Intent(BILLING + "CHECKOUT").putExtras(request).putExtra("request_id", requestId);
			// This is a broadcast back to this stub, whereas the Market's PendingIntent starts its
			// checkout activity.
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context,
					(int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
			return response;
		}
		if (!name.equals("CONFIRM_NOTIFICATIONS")) {
			JSONArray asked = new JSONArray();
			for (JSONObject order : orders) {
				if (notifyIds == null || Arrays.asList(notifyIds).contains(order.optString("notificationId"))) {
					asked.put(order);
				}
			}
			String signedData = "{\"nonce\":" + request.getLong("NONCE") + ",\"orders\":" + asked + "}";
			String signature = "";
			if (privateKey != null) {
				try {
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(privateKey);
					signer.update(signedData.getBytes("UTF-8"));
					signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			context.sendBroadcast(new Intent(BILLING + "PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
		}
		sendResponseCode(requestId, 0);
		return response;
	}

	private void checkout(Intent intent) {
		long requestId = intent.getLongExtra("request_id", 0);
		if (privateKey == null) {
			// Unpaid, a checkout gets code 1 at once, whereas in the Market that code comes from
			// the user canceling.
			sendResponseCode(requestId, 1); // RESULT_USER_CANCELED
			return;
		}
		HashMap<String, Object> order = new HashMap<>(Map.of("notificationId", "notification" + requestId,
				"orderId", "order" + requestId, "packageName", intent.getStringExtra("PACKAGE_NAME"),
				"productId", intent.getStringExtra("ITEM_ID"), "purchaseTime", System.currentTimeMillis(),
				"purchaseState", 0));
		order.put("developerPayload", intent.getStringExtra("DEVELOPER_PAYLOAD"));
		orders.add(new JSONObject(order));
		context.sendBroadcast(new Intent(BILLING + "IN_APP_NOTIFY")
				.putExtra("notification_id", "notification" + requestId));
		sendResponseCode(requestId, 0);
	}

	private void sendResponseCode(long requestId, int responseCode) {
		context.sendBroadcast(new Intent(BILLING + "RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}
}
