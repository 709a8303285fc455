/*
 * Four waybill states: Draft, InTransit, Complete and Cancelled.
 */
package com.cyraria.oneapp.entities;

public enum CommodityWaybillState {
	Draft,
	InTransit,
	Complete,
	Cancelled
}
