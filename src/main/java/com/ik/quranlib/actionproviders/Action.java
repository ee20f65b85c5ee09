/*
 * Toolbar actions, each carrying a process-wide parameter map: a provider puts values on a
 * constant, then passes it to a listener. getBooleanParam gives false for a missing or non-Boolean
 * value, and clearActions empties every map.
 */
package com.ik.quranlib.actionproviders;

import java.util.HashMap;
import java.util.Map;

public enum Action {
	ACTION_SEARCH, ACTION_FAVORITES, ACTION_ZOOM, ACTION_LANGUAGE, ACTION_SETTINGS;
	private final Map<String, Object> params = new HashMap<String, Object>();

	public void putParam(String key, Object param){
		params.put(key, param);
	}

	public void deleteParam(String key){
		params.remove(key);
	}

	public Object getParam(String key){
		return params.get(key);
	}

	public Boolean getBooleanParam(String key){
		return (params.get(key) instanceof Boolean) && (Boolean) params.get(key);
	}
	
	public static void clearActions(){
		for (Action action : values()) {
			action.params.clear();
		}
	}
}
