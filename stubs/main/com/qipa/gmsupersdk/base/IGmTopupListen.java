/*
 * Stand-in for the GM store SDK (a billing service, not rebuilt here): the top-up listener.
 */
package com.qipa.gmsupersdk.base;

public interface IGmTopupListen {
	void onTopupClick();
}
