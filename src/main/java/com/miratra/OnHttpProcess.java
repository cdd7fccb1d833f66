/*
 * Single-method callback passed to transfers that report their progress.
 */
package com.miratra;

public interface OnHttpProcess {
	/**
	 * Progress of a transfer; returning false cancels it.
	 */
	boolean onProcess(int current, int total);
}
