/*
 * Stand-in for the channel SDK (sign-in and billing service, not rebuilt here): a listener that
 * the project implements.
 */
package com.mellerel.common.listen;

public interface GameInforListen {
	void game_info_success(String message);

	void game_info_defeat(String message);

	void defeat(String message);
}
