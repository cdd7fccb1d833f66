/*
 * Stand-in for the GM store SDK (a billing service, not rebuilt here): the store types.
 */
package com.qipa.gmsupersdk.constant;

public enum FunctionType {
	GMStore, ResourcesStore, SuperDiscount
}
