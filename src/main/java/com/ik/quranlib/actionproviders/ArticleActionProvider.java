/*
 * Builds the article toolbar view: zoom buttons and, when the languages array has more than one
 * entry, a language drop-down. Each control writes its value into the shared Action parameters and
 * then notifies the listener; clicks are ignored while no listener is set.
 */
package com.ik.quranlib.actionproviders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.ik.quranlib.CoranApp;
import com.ik.quranlib.R;
import com.ik.quranlib.view.DropDownList;

public class ArticleActionProvider extends AbstractActionProvider{
	public static final String ZOOM = "zoom";
	public static final String LANGUAGE = "language";
	private final Context mContext;

	public ArticleActionProvider(Context context) {
		super(context);
		mContext = context;
	}


	@Override
	public View onCreateActionView() {
		final View view = LayoutInflater.from(mContext).inflate(R.layout.article_actions_layout, null);
		((ImageButton) view.findViewById(R.id.zoom_out)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					// false means zoom out; the zoom-in button below sends true under the same
					// key.
					Action.ACTION_ZOOM.putParam(ZOOM, false);
					getListener().onActionReceived(Action.ACTION_ZOOM);
				}
			}
		});
		((ImageButton) view.findViewById(R.id.zoom_in)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					Action.ACTION_ZOOM.putParam(ZOOM, true);
					getListener().onActionReceived(Action.ACTION_ZOOM);
				}
			}
		});
		if(mContext.getResources().getStringArray(R.array.languages).length > 1){
			DropDownList list = (DropDownList) view.findViewById(R.id.language);
			// Shows the first two characters of the current language, so the language string must
			// have at least two characters.
			list.setText(CoranApp.getInstance().getLanguage().substring(0, 2));
			list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			list.setVisibility(View.VISIBLE);
			list.setOnLanguageChangeListener(new DropDownList.LanguageChangeListener() {
				@Override
				public void onLanguageSelected(String language) {
					if (getListener() != null) {
						Action.ACTION_LANGUAGE.putParam(LANGUAGE, language);
						getListener().onActionReceived(Action.ACTION_LANGUAGE);
					}
				}
			});
		}
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		// Reports the default action as handled without doing anything; the work is done by the
		// buttons of the action view.
		return true;
	}

}
