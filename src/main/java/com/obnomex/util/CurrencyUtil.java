/*
 * Looks up currency codes in fixed tables of symbols and parses price strings made of a number
 * followed by a symbol into a Price. parsePriceWithSymbol relies on getCurrencyCodeBySymbol. That
 * method scans each row of the code table for the symbol and returns the row's first entry.
 */
package com.obnomex.util;

public class CurrencyUtil {
	public final static String UNKNOWN_CURRENCY = "---";

	private final static String[][] mSymbolToCodeMapping = {
			{
				"€","EUR"
			}
	};

	private final static String[][] mCodeToSymbolMapping = {
			{
				"BGN","Lv","лв."
			},{
				"CHF"
			},{
				"CZK","Kč","Кч"
			},{
				"DKK","Dkr","kr"
			},{
				"EUR","€"
			},{
				"GBP","£","GB£","£UK"
			},{
				"HUF","Ft"
			},{
				"NOK","kr","NKr"
			},{
				"PLN","zł","zl","зл"
			},{
				"RON","L"
			},{
				"RUB","руб.","Руб.","рос. руб."
			},{
				"SEK","kr"
			},{
				"USD","$US","US$","$"
			}
	};

	private static String[][] buildOsBasedCodeToSymbolMapping() {
		throw null;
	}

	public static String getCurrencyCodeBySymbol(String symbol) {
		String code;

		// Rows are scanned top to bottom and the first match wins, so "kr", which appears in
		// several rows, maps to DKK. A code also matches itself, so "EUR" returns "EUR", and
		// unmatched or null input gives UNKNOWN_CURRENCY.
		for (int row=0;row<mCodeToSymbolMapping.length;row++) {
			for (int col=0;col<mCodeToSymbolMapping[row].length;col++) {
				if (mCodeToSymbolMapping[row][col].equals(symbol)) {
					code = mCodeToSymbolMapping[row][0];
					return code;
				}
			}
		}
		return UNKNOWN_CURRENCY;
	}

	public static String getCurrencySymbolByCode(String code) {
		for (int row=0;row<mSymbolToCodeMapping.length;row++) {
			for (int col=0;col<mSymbolToCodeMapping[row].length;col++) {
				if (mSymbolToCodeMapping[row][col].equals(code)) {
					return mSymbolToCodeMapping[row][0];
				}
			}
		}
		return UNKNOWN_CURRENCY;
	}

	public static Price parsePriceWithSymbol(String priceStr) {
		try {
			// Splits the string at each whitespace character. The first token is the amount, with
			// a decimal comma turned into a dot, and the last token is the symbol, so "12,50 €"
			// gives 12.5, "€" and "EUR". Any failure, such as an unparsable amount, returns null.
			String[] priceSplit = priceStr.split("\\s");
			Price p = new Price();
			p.value = Double.parseDouble(priceSplit[0].replace(',','.'));
			p.currencySign = priceSplit[priceSplit.length-1];
			p.currencyCode = getCurrencyCodeBySymbol(p.currencySign);

			return p;
		} catch (Throwable tr) {
			return null;
		}
	}

	public static class Price {
		public double value = 0.0;
		public String currencySign;
		public String currencyCode = UNKNOWN_CURRENCY;
	}
}
