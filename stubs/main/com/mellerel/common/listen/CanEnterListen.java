/*
 * Stand-in for the channel SDK (sign-in and billing service, not rebuilt here): a listener that
 * the project implements.
 */
package com.mellerel.common.listen;

public interface CanEnterListen {
	void canEnterListen(boolean canEnterFlag);
}
