var billing = require('ti.inappbilling');
[billing.ON_BIND_EVENT, billing.ON_CONNECT_EVENT, billing.RESPONSE_EVENT, billing.NOTIFY_EVENT,
		billing.PURCHASE_STATE_CHANGED_EVENT].forEach(function (name) {
	billing.addEventListener(name, function (e) {
		print(name + ' ' + JSON.stringify(e));
	});
});
billing.addEventListener(billing.ON_CONNECT_EVENT, function () {
	billing.checkBillingSupported();
	billing.requestPurchase({ productId: 'sword', developerPayload: 'player 1' });
	billing.restoreTransactions();
});
billing.startBillingService();
