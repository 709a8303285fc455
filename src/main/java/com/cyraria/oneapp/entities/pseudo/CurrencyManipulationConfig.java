/*
 * Parses a setting of the form "unitTypeId|mode" and uses it to build a CurrencyData. That
 * CurrencyData either keeps the original currency or switches to another unit type at the current
 * exchange rate. The printing mode only selects which amounts a day report shows.
 */
package com.cyraria.oneapp.entities.pseudo;

import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.ExchangeRateRepository;
import com.cyraria.oneapp.db.repository.user.UnitTypeRepository;
import com.cyraria.oneapp.entities.UnitType;
import com.cyraria.oneapp.util.Utils;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class CurrencyManipulationConfig {
	public enum DayReportPrintingMode {
		PrintOriginal,
		PrintManipulated,
		PrintBoth;
	}

	public String currencyUnitTypeId;
	/**
	 * This value is kept whenever parse returns early because of null or malformed input.
	 */
	public DayReportPrintingMode dayReportPrintingMode = DayReportPrintingMode.PrintManipulated;
	
	public static CurrencyManipulationConfig parse(final String subText) {
		CurrencyManipulationConfig result = new CurrencyManipulationConfig();
		
		if(subText == null)
			return result;
		
		// The pipe must be escaped because split takes a regex; for example, " abc | PrintBoth "
		// yields id "abc" and PrintBoth.
		final String[] split = subText.split("\\|");
		// Any input without exactly one pipe returns the defaults without an id.
		if(split.length != 2)
			return result;
		
		result.currencyUnitTypeId = split[0].trim();
		// valueOf throws IllegalArgumentException for an unknown mode name.
		result.dayReportPrintingMode = CurrencyManipulationConfig.DayReportPrintingMode.valueOf( split[1].trim() );
		
		return result;
	}
	
	public CurrencyData prepareCurrencyData(final SQLiteUserDatabaseWrapper uDb, final UnitType orgCurrency) {
		final CurrencyData result = new CurrencyData();
		
		result.orgCurrency = orgCurrency;
		result.manipulatedCurrency = null;
		// The baseline uses rate 1 and the original names and places, so the result works
		// unchanged when no switch happens.
		result.exchangeRate = new BigDecimal("1");
		result.exchangedCurrencyDisplayName = Utils.getUnitTypeDisplayName(uDb.getAppDB(), orgCurrency);
		result.orgCurrencyDisplayName = result.exchangedCurrencyDisplayName;
		
		result.currencyDecimalPlaces = orgCurrency.getDecimalPlaces();
		// The switch happens only for a configured id and a monetary original currency; an id that
		// resolves to no unit type leaves the baseline in place.
		if(StringUtils.isNotBlank(currencyUnitTypeId) && orgCurrency.isMonetaryType()) {
			result.manipulatedCurrency = UnitTypeRepository.readUnitType(uDb, currencyUnitTypeId);
			if(result.manipulatedCurrency != null) {
				result.currencyDecimalPlaces = result.manipulatedCurrency.getDecimalPlaces();
				result.exchangedCurrencyDisplayName = Utils.getUnitTypeDisplayName(uDb.getAppDB(), result.manipulatedCurrency);
				// The rate is looked up for the current moment, from the original currency to the
				// manipulated one.
				result.exchangeRate = ExchangeRateRepository.findExchangeRate(uDb, new Date(), orgCurrency, result.manipulatedCurrency);
			}
		}
		
		return result;
	}
}
