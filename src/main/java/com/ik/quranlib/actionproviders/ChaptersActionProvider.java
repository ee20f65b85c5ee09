/*
 * Builds the chapter list toolbar: search and favorites toggles plus a settings button. Toggle
 * clicks store the new checked state in the shared Action parameters before notifying the
 * listener, and a newly built view reads those parameters back, so it shows the last state.
 * setFavoritesEnabled may be called before or after the view exists.
 */
package com.ik.quranlib.actionproviders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.ik.quranlib.CoranApp;
import com.ik.quranlib.R;

public class ChaptersActionProvider extends AbstractActionProvider {
	public static final String SETTINGS_SHOW = "settings_show";
	public static final String SEARCH_SHOW = "search_show";
	public static final String FAVORITES_SHOW = "favorites_show";
	private final Context mContext;
	private ImageButton settings;
	private ToggleButton favoritesButton;
	/**
	 * Kept so that a view built after setFavoritesEnabled still gets the setting; true by default.
	 */
	private boolean isFavoritesEnabled = true;

	public ChaptersActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {

		final View view = LayoutInflater.from(mContext).inflate(R.layout.chapters_actions_layout, null);
		final ToggleButton searchButton = (ToggleButton) view.findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					Action.ACTION_SEARCH.putParam(SEARCH_SHOW, searchButton.isChecked());
					getListener().onActionReceived(Action.ACTION_SEARCH);
				}
			}
		});
		// Restores the state from the last click, or false if none was stored.
		searchButton.setChecked(Action.ACTION_SEARCH.getBooleanParam(SEARCH_SHOW));
		favoritesButton = (ToggleButton) view.findViewById(R.id.favorites);
		favoritesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					Action.ACTION_FAVORITES.putParam(FAVORITES_SHOW, favoritesButton.isChecked());
					getListener().onActionReceived(Action.ACTION_FAVORITES);
				}
			}
		});
		settings = (ImageButton)view.findViewById(R.id.settings);
		// Settings is shown only in the CORAN_ID content variant with an advertise helper present.
		settings.setVisibility(
				CoranApp.getInstance().getVersionContentHelper() == CoranApp.VersionContentHelper.CORAN_ID &&
				CoranApp.getInstance().getAdvertiseHelper() != null ? View.VISIBLE : View.GONE);
		if (settings != null) {
			settings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getListener().onActionReceived(Action.ACTION_SETTINGS);
				}
			});
		}
		favoritesButton.setChecked(Action.ACTION_FAVORITES.getBooleanParam(FAVORITES_SHOW));
		favoritesButton.setEnabled(isFavoritesEnabled);
		return view;
	}

	/**
	 * Disabling also unchecks the button; the stored FAVORITES_SHOW parameter is left as it was.
	 */
	public void setFavoritesEnabled(boolean isFavoritesEnabled) {
		this.isFavoritesEnabled = isFavoritesEnabled;
		if (favoritesButton != null) {
			if (!isFavoritesEnabled) {
				favoritesButton.setChecked(isFavoritesEnabled);
			}
			favoritesButton.setEnabled(isFavoritesEnabled);
		}
	}

	@Override
	public boolean onPerformDefaultAction() {
		return true;
	}

}
