/*
 * ActionProvider base that stores one ActionListener for subclasses to notify; the listener is
 * null until setListener is called.
 */
package com.ik.quranlib.actionproviders;

import android.content.Context;
import android.support.v4.view.ActionProvider;

public abstract class AbstractActionProvider extends ActionProvider{
	private ActionListener listener;
	public AbstractActionProvider(Context context) {
		super(context);
	}

	public void setListener(ActionListener listener){
		this.listener = listener;
	}
	
	protected ActionListener getListener(){
		return listener;
	}

}
