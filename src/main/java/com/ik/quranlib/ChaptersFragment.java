/*
 * Shows the chapter list, lets the user filter it with a search field, and switches it between all
 * chapters and the stored favorites. Taps on a row are passed to the player in the activity. An
 * AsyncLoader task fills the adapter that was passed in through setAdapter, either from the
 * bundled books.plist asset or from the favorites table, depending on favoriteShow. Search and
 * favorites changes arrive as Action objects through onActionReceived, from the menu action
 * provider or from the on-screen toggle. Each list's scroll position is kept in its own array, and
 * the chapters position is persisted in onDestroyView.
 */
package com.ik.quranlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ik.quranlib.actionproviders.Action;
import com.ik.quranlib.actionproviders.ActionListener;
import com.ik.quranlib.actionproviders.ChaptersActionProvider;
import com.ik.quranlib.adapters.ChaptersListAdapter;
import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.PlistParser;
import com.ik.quranlib.content.db.FavoritesTable;
import com.ik.quranlib.content.db.StorageHelper;
import com.ik.quranlib.view.FavoritesClickListener;
import com.ik.quranlib.view.PlayerControl;
import com.ik.quranlib.view.SettingsActivity;
import com.ik.quranlib.view.SlideAnimation;

import java.util.List;

/**
 * Fragment displays the list of chapters
 *
 */
public class ChaptersFragment extends Fragment implements ActionListener, AdapterView.OnItemClickListener,
		PlayerControl.AudioChangeListener, FavoritesClickListener.FavoriteStateListener {

	/**
	 * Saved scroll state of the full chapters list: index 0 is the first visible item and index 1
	 * is that row's top offset, the two arguments later given to setSelectionFromTop.
	 */
	private final int[] listPosition = new int[] {0, 0};
	/**
	 * Same pair for the favorites list, filled when the view switches away from favorites.
	 */
	private final int[] favListPosition = new int[] {0, 0};
	private ToggleButton favorites;
	private EditText searchField;
	private ListView chaptersList;
	private ImageButton searchClear;
	private InputMethodManager inputManager;
	private ChaptersListAdapter adapter;
	/**
	 * An AsyncTask runs only once, so a new loader is created for every load.
	 */
	private AsyncLoader loader;
	// Listeners
	private ChapterChangeListener listener;
	/**
	 * Shared instance, registered in onCreate and unregistered in onDestroy so that
	 * favoriteStateChanged reaches this fragment only while it exists.
	 */
	private final FavoritesClickListener favListener = FavoritesClickListener.getInstance();
	// Stored flags
	private boolean searchShow;
	/**
	 * Chooses what AsyncLoader reads: the favorites table when true, the plist chapters otherwise.
	 */
	private boolean favoriteShow;
	// fake views
	private View fakeHeader;
	private View searchBar;
	/**
	 * Looked up in the activity layout, not the fragment's, and destroyed together with this
	 * fragment.
	 */
	private PlayerControl player;
	private ChaptersActionProvider actionProvider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favListener.setChapterListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_chapters, container, false);
		getActivity().setTitle(R.string.app_name);
		initUI(root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Layouts with a favorites toggle set searchShow in initUI, so on those the search bar is
		// revealed at start in place of the fake header.
		if (searchShow) {
			if (searchBar.getVisibility() == View.GONE) {
				SlideAnimation.slideFromTop(searchBar);
				fakeHeader.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// ChapterChangeListener.
		listener = (ChapterChangeListener) activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				// An empty list outside favorites mode means the chapters have not been loaded
				// yet, so a load starts. An empty favorites list is left as it is.
				if (adapter.getList().isEmpty() &&  !favoriteShow) {
					loader = new AsyncLoader();
					loader.execute();
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		int position = listPosition[0];
		// While favorites or a search with text are shown, the visible position belongs to that
		// list. In that case the chapters position captured before is saved instead.
		if (!favoriteShow && (!searchShow || searchField.getText().length() == 0)) {
			position = chaptersList.getFirstVisiblePosition();
		}
		// initUI reads this back into listPosition[0], so the chapters list reopens at this item.
		ApplicationSettings.setIntPreference("scroll", position);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		favListener.setChapterListener(null);
		if (player != null) {
			player.removeAudioChangedListener(this);
			player.destroy();
		}
		super.onDestroy();
	}
	
	public void setAdapter(ChaptersListAdapter adapter) {
		this.adapter = adapter;
	}
	
	private void initUI(View rootView) {
		// When an advertise helper is set, the upgrade bar is made visible with its text, price
		// and buy button; otherwise the bar is left as the layout defines it.
		final AdvertiseHelper helper = CoranApp.getAdvertiseHelper();
		if (helper != null) {
			View bar = rootView.findViewById(R.id.probar);
			bar.setVisibility(View.VISIBLE);
			TextView txt = (TextView)rootView.findViewById(R.id.pro_text);
			TextView price = (TextView)rootView.findViewById(R.id.pro_buy_price_txt);
			View buy = rootView.findViewById(R.id.pro_btn_buy);
			txt.setText(Html.fromHtml(getResources().getString(R.string.pro_text)));
			price.setText(getResources().getString(R.string.pro_buy_price));
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the store details page for the package name from getPackageName(). The
					// version content helper must be set before this click.
					i.setData(Uri.parse("market://details?id="+CoranApp .getInstance().getVersionContentHelper().getPackageName()));
					getActivity().startActivity(i);
				}
			});
		}

		chaptersList = (ListView)rootView.findViewById(R.id.chapters_list);
		// The activity's layout must already contain R.id.player, because the next line calls it
		// without a null check.
		player = (PlayerControl) getActivity().findViewById(R.id.player);
		player.registerAudioChangedListener(this);
		chaptersList.setAdapter(adapter);
		chaptersList.setOnItemClickListener(this);
		chaptersList.setTextFilterEnabled(true);
		
		fakeHeader = rootView.findViewById(R.id.fake_header);
		searchBar = rootView.findViewById(R.id.searchbar);
		inputManager = (InputMethodManager)getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		searchField = (EditText)searchBar.findViewById(R.id.search_field);
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus) {
					inputManager.showSoftInput(searchField,
							InputMethodManager.SHOW_IMPLICIT);
				} else {
					inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				}
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Filters on any non-empty text and also after deletions (before > 0). Erasing the
				// last character therefore filters with an empty string and brings the full list
				// back.
				if (!text.toString().isEmpty() || before > 0) {
					if (adapter != null && adapter.getFilter() != null) {
						adapter.getFilter().filter(text);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				// The clear button is enabled only while the field holds text.
				if (text.length() > 0) {
					if (!searchClear.isEnabled()) {
						searchClear.setEnabled(true);
					}
				} else {
					searchClear.setEnabled(false);
				}
			}
		});
		// The text watcher above reads this field, so it has to be assigned before the first text
		// change.
		searchClear = (ImageButton)rootView.findViewById(R.id.search_clear);
		searchClear.setEnabled(false);
		searchClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing text that is already empty fires no watcher call, so the filter is
				// reset here explicitly.
				searchField.getText().clear();
				searchClear.setEnabled(false);
				adapter.getFilter().filter("");
			}
		});
		
		favorites = (ToggleButton)
				rootView.findViewById(R.id.favorites);
		if (favorites != null) {
			favorites.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle's new checked state travels as the favorites_show parameter of
					// the shared ACTION_FAVORITES constant, the same path the menu provider uses.
					Action.ACTION_FAVORITES.putParam("favorites_show", favorites.isChecked());
					onActionReceived(Action.ACTION_FAVORITES);
				}
			});
			// Layouts with a favorites toggle keep the search bar open. TYPE_NULL keeps the
			// keyboard from opening by itself, and the first touch switches the field to text
			// input; returning false lets the touch be handled normally.
			searchShow = true;
			searchField.setInputType(InputType.TYPE_NULL);
			searchField.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					searchField.setInputType(InputType.TYPE_CLASS_TEXT);
					return false;
				}
			});
			// The toggle can only be used when the favorites table has rows.
			favorites.setEnabled(!StorageHelper.getInstance()
					.getFavoritesTable().isEmpty());
		}
		// Only the item index is persisted, so the pixel offset restarts at 0.
		listPosition[0] = 
				ApplicationSettings.getIntPreference("scroll");
		listPosition[1] = 0;
	}

	@Override
	public void onStateChange(PlayerControl.State state) {
		if (adapter != null) {
			List<ChapterObject> list = adapter.getList(); 
			// indexOf depends on ChapterObject.equals. When the current chapter is not in the
			// shown list, for example a favorites list without it, nothing changes.
			int indexOf = list.indexOf(
					CoranApp.getInstance().getCurrentChapter());
			if (indexOf != -1) {
				if (state == PlayerControl.State.PLAYING) {
					list.get(indexOf).setNowPlaying(true);
				} else {
					list.get(indexOf).setNowPlaying(false);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v,
			int pos, long id) {
		ChapterObject chapter = (ChapterObject) adapter.getItem(pos);
		// Picking the chapter that is already current leaves the player untouched. In both cases
		// the host activity is notified.
		if (chapter != null && !chapter.equals(
				CoranApp.getInstance().getCurrentChapter())) {
			if (player != null) {
				player.stop(false);
				player.setChapterToPlay(chapter);
				CoranApp.getInstance().setCurrentChapter(chapter);
			}
		}
		notifyChapterSelect();
	}
	
	private void notifyChapterSelect() {
		if (listener != null) {
			listener.onChapterSelect();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.chapters_menu, menu);
		try {
			// Only menus containing menu_item_actions get the provider. Its favorites entry is
			// enabled only when favorites exist, and failures are logged without stopping the
			// menu.
			if (menu.findItem(R.id.menu_item_actions) != null) {
				actionProvider = new ChaptersActionProvider(getContext());
				MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_item_actions), actionProvider);
				actionProvider.setListener(this);
				actionProvider.setFavoritesEnabled(
						!StorageHelper.getInstance().getFavoritesTable().isEmpty());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public void onActionReceived(Action action) {
		if (action == Action.ACTION_SEARCH) {
			searchShow = action.getBooleanParam("search_show");
			if (searchShow) {
				SlideAnimation.slideFromTop(searchBar);
				searchField.requestFocus();
				fakeHeader.setVisibility(View.GONE);
				// Showing the bar reapplies whatever text is already typed; hiding it filters with
				// null.
				adapter.getFilter().filter(searchField.getText());
			} else {
				searchField.clearFocus();
				SlideAnimation.slideToTop(searchBar);
				fakeHeader.setVisibility(View.VISIBLE);
				adapter.getFilter().filter(null);
			}
		}
		if (action == Action.ACTION_FAVORITES) {
			favoriteShow = action.getBooleanParam("favorites_show");
			// Every favorites change reloads the list from scratch in the newly chosen mode.
			loader = new AsyncLoader();
			loader.execute();
		}
		if (action == Action.ACTION_SETTINGS) {
			startActivity(new Intent(getContext(), SettingsActivity.class));
		}
	}

	/**
	 * Swaps the adapter contents while a non-cancelable progress dialog is shown. onPreExecute
	 * saves the position of the list being left and empties the adapter. onPostExecute fills the
	 * adapter, reapplies the search filter, makes the first item the current chapter, and restores
	 * the saved position of the list now shown.
	 */
	private class AsyncLoader extends AsyncTask<Void, Void, List<ChapterObject>> {

		private ProgressDialog mProgressDialog;
		/**
		 * Passed unchanged to setProgressStyle.
		 */
		private static final int DIALOG_TYPE = 3;
		
		public AsyncLoader() {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.dialog_progress_loading));
			mProgressDialog.setProgressStyle(DIALOG_TYPE);
			mProgressDialog.setCancelable(false);
			// On Back, the listener dismisses the dialog, cancels the task and forwards Back to
			// the activity. It returns true for every key, so all keys are consumed while the
			// dialog is up.
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						mProgressDialog.dismiss();
						cancel(true);
						getActivity().onBackPressed();
					}
					return true;
				}
			});
		}
		
		@Override
		protected List<ChapterObject> doInBackground(Void... params) {
			// Stays null when the favorites table is missing or when the asset cannot be opened or
			// parsed; the exception is swallowed. onPostExecute then leaves the list empty.
			List<ChapterObject> list = null;
			if (favoriteShow) {
				FavoritesTable table = StorageHelper.getInstance().getFavoritesTable();
				if (table != null) {
					list = table.selectAll();
				}
			} else {
				try {
					list = PlistParser.parse(
							getResources().getAssets().open("books.plist"));
				} catch (Exception exc) {
				}
			}
			return list;
		}
		
		@Override
		protected void onPreExecute() {
			// favoriteShow already holds the new mode here, so switching to favorites saves the
			// chapters position into listPosition, and switching back saves into favListPosition.
			// The first child's getTop gives the partial-scroll offset, or 0 when no row is laid
			// out.
			if (!adapter.isEmpty()) {
				if (favoriteShow) {
					listPosition[0] = 
							chaptersList.getFirstVisiblePosition();
	                 View vi = chaptersList.getChildAt(0);
	                 listPosition[1] = 
	                		 (vi == null) ? 0 : vi.getTop();
				} else {
					favListPosition[0] = 
							chaptersList.getFirstVisiblePosition();
	                 View vi = chaptersList.getChildAt(0);
	                 favListPosition[1] = 
	                		 (vi == null) ? 0 : vi.getTop();
				}
			}
			adapter.clear();
			adapter.notifyDataSetChanged();
			mProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(List<ChapterObject> result) {
			// A null or empty result leaves the adapter cleared. Otherwise the first item becomes
			// the current chapter, and setCurrentChapter also persists it as last_chapter.
			if (result != null && !result.isEmpty() && adapter != null) {
				adapter.addAll(result);
				adapter.notifyDataSetChanged();
				if (searchShow) {
					adapter.getFilter().filter(searchField.getText());
				}
				CoranApp.getInstance().setCurrentChapter(result.get(0));
			}
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (final Exception exc) {
				
			}
			//restore position
			if (favoriteShow) {
				// The position restored here is the one onPreExecute saved when this list was last
				// left.
				chaptersList.setSelectionFromTop(
						favListPosition[0], favListPosition[1]);
			} else {
				chaptersList.setSelectionFromTop(
						listPosition[0], listPosition[1]);
			}
			if (player != null) {
				// needStateNotify comes before stop, so the stop can reach onStateChange and clear
				// the playing mark.
				player.needStateNotify();
				player.stop(false);
			}
		}
	}
	
	@Override
	public void favoriteStateChanged(ChapterObject chapter) {
		// In favorites mode the chapter is added to or removed from the adapter. In chapters mode
		// only the flag on the matching row, found through equals, is updated. The favorites
		// controls are rechecked afterwards.
		if (adapter != null && chapter != null) {
			if (favoriteShow) {
				if (chapter.isFavorite()) {
					adapter.add(chapter);
				} else {
					adapter.remove(chapter);
				}
			} else {
				int pos = adapter.getList().indexOf(chapter);
				if (pos >= 0) {
					adapter.getList().get(pos).setFavorite(
							chapter.isFavorite());
				}
			}
			adapter.notifyDataSetChanged();
			checkFavoritesTable();
		}
	}
	
	private void checkFavoritesTable() {
		boolean editEnabled = !StorageHelper.getInstance()
				.getFavoritesTable().isEmpty();
		// When the last favorite is removed while favorites are shown, the view falls back to the
		// full list through the same action path the toggle uses.
		if (!editEnabled) {
			if (favoriteShow) {
				Action.ACTION_FAVORITES.putParam("favorites_show" , false);
				onActionReceived(Action.ACTION_FAVORITES);
			}
		}
		// Layouts without the toggle use the menu provider's favorites entry instead.
		if (favorites == null) {
			if (actionProvider != null) {
				actionProvider.setFavoritesEnabled(editEnabled);
			}
		} else {
			favorites.setChecked(favoriteShow);
			favorites.setEnabled(editEnabled);
		}
	}
}
