package com.valberen.android.data;

/**
 * The saved card of /user/{id}/payment, filled by Gson: {"card_number": "XXXXXXXXXXXX1111",
 * "expiration_date": "MM/YY"}.
 */
public class CreditCardDetail {
	private String card_number;
	private String expiration_date;

	public String getCardNumber() {
		return card_number;
	}

	public String getExpirationDate() {
		return expiration_date;
	}
}
