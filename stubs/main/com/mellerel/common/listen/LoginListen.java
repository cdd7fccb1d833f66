/*
 * Stand-in for the channel SDK (sign-in and billing service, not rebuilt here): a listener that
 * the project implements.
 */
package com.mellerel.common.listen;

public interface LoginListen {
	void login_success(String message);

	void login_defeat(String message);

	void defeat(String message);
}
