/*
 * Lists eight transaction kinds as plain enum constants.
 */
package com.cyraria.oneapp.entities.pseudo;

public enum CommodityStockTransactionDescExt {
	Incoming,
	Outgoing,
	Excess,
	Loss,
	Spawn,
	Despawn,
	Distribution,
	Reversal
}
