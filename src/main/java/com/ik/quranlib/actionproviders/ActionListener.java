/*
 * Receives an Action whose parameters were set just before the call.
 */
package com.ik.quranlib.actionproviders;

public interface ActionListener {
	void onActionReceived(Action action);
}
