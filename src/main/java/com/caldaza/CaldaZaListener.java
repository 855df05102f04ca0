package com.caldaza;

/**
 * What the game hears from the SDK. Error codes: 10000 (login failed), 10002 (payment failed).
 */
public interface CaldaZaListener {
	void onLoginSuccessful(String accountID, String accessToken);

	void onPaySuccessful(String userId, String orderId, String orderProduct,
			String orderInfo, String orderTime, String platformPrice,
			String gamePrice, String state, String game_role_id,
			String game_area_id, String is_sandbox);

	void onError(int errorCode, String message);
}
