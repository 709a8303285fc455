/*
 * Five kinds of stock movement: Transfer, Excess, Loss, Spawn and Despawn.
 */
package com.cyraria.oneapp.entities;

public enum CommodityStockTransactionDesc {
	Transfer,
	Excess,
	Loss,
	Spawn,
	Despawn
}
