/*
 * Checks that cardNamePrediction picks a card brand from a number's leading digits.
 */
package com.valberen.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardNumberParserTest {

	@Test
	public void predictsBrandFromLeadingDigits() {
		assertEquals(CardNumberParser.CARD_NAME_VISA, CardNumberParser.cardNamePrediction("4111"));
		assertEquals(CardNumberParser.CARD_NAME_MASTER_CARD, CardNumberParser.cardNamePrediction("5500"));
		assertEquals(CardNumberParser.CARD_NAME_AMEX, CardNumberParser.cardNamePrediction("37"));
		assertEquals(CardNumberParser.CARD_NAME_DISCOVER, CardNumberParser.cardNamePrediction("6011000"));
		// "601" is too short for the Discover match that "6011000" gets, so the result is unknown.
		assertEquals(CardNumberParser.CARD_NAME_UNKNOWN, CardNumberParser.cardNamePrediction("601"));
		// A leading space gives unknown, so the input is not trimmed.
		assertEquals(CardNumberParser.CARD_NAME_UNKNOWN, CardNumberParser.cardNamePrediction(" 4111"));
	}
}
