/*
 * Kinds of voucher stock movement: arrivals in and shipments out.
 */
package com.cyraria.oneapp.entities.pseudo;

public enum VoucherStockTransactionType {
	Arrival,
	Shipment
}
