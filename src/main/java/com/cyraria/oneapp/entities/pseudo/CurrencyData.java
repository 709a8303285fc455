/*
 * Converts amounts into an optional exchanged currency, rounds them, and formats them with display
 * names. Its package-private fields are filled by CurrencyManipulationConfig.prepareCurrencyData,
 * and the constructor leaves them unset.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.entities.UnitType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CurrencyData {
	int currencyDecimalPlaces;
	BigDecimal exchangeRate;
	UnitType orgCurrency, manipulatedCurrency;
	
	String orgCurrencyDisplayName, exchangedCurrencyDisplayName;
	
	CurrencyData(){
	}
	
	public BigDecimal getExchanged(final BigDecimal amount) {
		BigDecimal source = amount;
		// Without a manipulated currency the rate is skipped and only rounding applies; for
		// example, rate 0.5 at 2 places turns 10.005 into 5.0025 and then 5.00.
		if(manipulatedCurrency != null)
			source = amount.multiply(exchangeRate);
		return source.setScale(currencyDecimalPlaces, RoundingMode.HALF_UP);
	}

	public BigDecimal getExchanged(final double amount) {
		// new BigDecimal(double) keeps the exact binary value, so 2.675 becomes 2.67499… and
		// rounds HALF_UP to 2.67 at 2 places.
		return this.getExchanged(new BigDecimal(amount));
	}
	
	/**
	 * Normalizing never applies the exchange rate and rounds to the original currency's own
	 * decimal places.
	 */
	public BigDecimal getNormalized(final BigDecimal amount) {
		return amount.setScale(orgCurrency.getDecimalPlaces(), RoundingMode.HALF_UP);
	}
	
	public BigDecimal getNormalized(final double amount) {
		return this.getNormalized(new BigDecimal(amount));
	}
	
	public String getExchangedCurrencyDisplayName() {
		return exchangedCurrencyDisplayName;
	}

	public String getOrgCurrencyDisplayName() {
		return orgCurrencyDisplayName;
	}
	
	public String getExchangedWithUnitText(final BigDecimal amount) {
		final BigDecimal currencyValue = getExchanged(amount);
		return currencyValue.toPlainString() + " " + getExchangedCurrencyDisplayName();
	}
	
	public String getExchangedWithUnitText(final double amount) {
		final BigDecimal currencyValue = getExchanged(amount);
		return currencyValue.toPlainString() + " " + getExchangedCurrencyDisplayName();
	}
	
	public String getNormalizedWithUnitText(final BigDecimal amount) {
		final BigDecimal currencyValue = getNormalized(amount);
		return currencyValue.toPlainString() + " " + getOrgCurrencyDisplayName();
	}
	
	public String getNormalizedWithUnitText(final double amount) {
		final BigDecimal currencyValue = getNormalized(amount);
		return currencyValue.toPlainString() + " " + getOrgCurrencyDisplayName();
	}
}
