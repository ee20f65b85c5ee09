/*
 * Adapter for the chapter list with word-prefix search. It keeps the shown list items and, once
 * filtering has run, the full list originalItems; add, remove and clear update both under locker.
 * The filter narrows step by step: approximationMap caches, for each query prefix made of whole
 * words, the chapters matching all its words, so typing or deleting a word reuses a cached list
 * instead of scanning every chapter. publishResults swaps the result into items and notifies the
 * list.
 */
package com.ik.quranlib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ik.quranlib.CoranApp;
import com.ik.quranlib.R;
import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.view.FavoritesClickListener;
import com.ik.quranlib.view.PlayPauseClickListener;
import com.ik.quranlib.view.PlayerControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ChaptersListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Guards items and originalItems between the mutators and the background filtering thread.
	 */
	private final Object locker = new Object();
	private ChaptersFilter filter;
	/**
	 * Null until the first filtering copies items into it; from then on it holds every chapter
	 * while items holds only matches.
	 */
	private List<ChapterObject> originalItems;
	private List<ChapterObject> items = new ArrayList<ChapterObject>();
	private final LayoutInflater lInflater;
	private final PlayPauseClickListener playListener;
	private final FavoritesClickListener favListener;

	public ChaptersListAdapter(Context c, PlayerControl control,  FavoritesClickListener favListener) {
		playListener = new PlayPauseClickListener(control);
		this.favListener = favListener;
		lInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.listview_item_chapter, null);
		}
		ChapterObject obj = items.get(position);
		TextView header = ((TextView) view.findViewById(R.id.header_title));
		// Recycled rows may carry an old header, so it is hidden unless the chapter has a parent,
		// whose title then heads the row.
		if (obj.hasParent()) {
			header.setText(obj.getParentChapterTitle());
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.chapter_title)).setText(obj.getShortTitle());
		((TextView) view.findViewById(R.id.chapter_number)).setText(obj.getNumber());
		((TextView) view.findViewById(R.id.chapter_subtitle)).setText(obj.getSubTitle());
		ToggleButton favoriteButton = ((ToggleButton) view.findViewById(R.id.favorite));
		// The tag tells the shared listener which chapter the row belongs to; setFocusable(false)
		// lets the list row itself still take focus and clicks.
		favoriteButton.setTag(obj);
		favoriteButton.setOnClickListener(favListener);
		favoriteButton.setChecked(obj.isFavorite());
		favoriteButton.setFocusable(false);

		ToggleButton playPauseButton = ((ToggleButton) view.findViewById(R.id.play_pause));
		playPauseButton.setTag(obj);
		playPauseButton.setOnClickListener(playListener);
		// The play button appears only when expansion files are delivered and the chapter has
		// audio.
		if (!CoranApp.isExpansionFilesDelivered() || !obj.isAudioExists()) {
			playPauseButton.setVisibility(View.GONE);
		} else {
			playPauseButton.setVisibility(View.VISIBLE);
			playPauseButton.setChecked(obj.isNowPlaying());
			playPauseButton.setFocusable(false);
			playPauseButton.setFocusableInTouchMode(false);
		}
		return view;
	}

	public void addAll(List<ChapterObject> items) {
		synchronized (locker) {
			// Before the first filtering originalItems is null and items is the full list, so only
			// items grows.
			if (originalItems != null) {
				originalItems.addAll(items);
			}
			this.items.addAll(items);
		}
	}

	/**
	 * Duplicates are skipped only in originalItems. Before getFilter() is first called, items is the
	 * full list and takes the item.
	 */
	public void add(ChapterObject item) {
		synchronized (locker) {
			if (originalItems != null && !originalItems.contains(item)) {
				originalItems.add(item);
			}
			// While a filter exists, the item is shown only if its lowercased text contains
			// lastFilter; an empty lastFilter matches every item.
			if (filter == null || item.toString().toLowerCase().contains(filter.lastFilter)) {
				items.add(item);
			}
		}
	}

	public void remove(ChapterObject item) {
		synchronized (locker) {
			if (originalItems != null) {
				originalItems.remove(item);
			}
			items.remove(item);
		}
	}

	public void clear() {
		synchronized (locker) {
			if (originalItems != null) {
				originalItems.clear();
			}
			items.clear();
			if (filter != null) {
				filter.lastFilter = "";
				filter.approximationMap.clear();
			}
		}
	}
	
	public List<ChapterObject> getList() {
		return originalItems != null ? originalItems : items;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ChaptersFilter();
		}
		return filter;
	}

	private class ChaptersFilter extends Filter {
		/**
		 * Keys are normalized queries or their leading whole words; each value holds the chapters
		 * matching every word of its key.
		 */
		private final Map<String, List<ChapterObject>> approximationMap = new HashMap<String, List<ChapterObject>>();
		/**
		 * The query whose list was cached last; empty means there is no cache to build on.
		 */
		private String lastFilter = "";

		@Override
		protected FilterResults performFiltering(CharSequence filter) {
			FilterResults results = new FilterResults();
			// performFiltering runs on a worker thread; its first call snapshots items as the full
			// list.
			if (originalItems == null) {
				synchronized (locker) {
					originalItems = new ArrayList<ChapterObject>(items);
				}
			}
			if (filter == null || filter.length() == 0) {
				synchronized (locker) {
					final List<ChapterObject> list = new ArrayList<ChapterObject>(originalItems);
					results.values = list;
					results.count = list.size();
					// A null constraint keeps the cache, while an empty one resets it.
					if (filter != null) {
						lastFilter = "";
						approximationMap.clear();
					}
				}
			} else {
				// Lowercases, collapses whitespace and trims, so "  Al   B " becomes "al b" with
				// the words "al" and "b".
				final String filtering = filter.toString().toLowerCase().replaceAll("\\s+", " ").trim();
				final String[] words = filtering.split(" ");
				boolean needApproximation = needApproximation(words.length);
				// When the cache has too few entries for this many words, it is rebuilt word by
				// word: for "al b o" the keys "al", "al b" and "al b o" each get the previous list
				// narrowed by the next word.
				if (needApproximation) {
					approximationMap.clear();
					StringBuilder approximationCriteria = new StringBuilder(words[0]);
					approximationMap.put(approximationCriteria.toString(),
							searchByWord(approximationCriteria.toString(), originalItems));
					for (int index = 1; index < words.length; index++) {
						List<ChapterObject> approximatedList = searchByWord(words[index],
								approximationMap.get(approximationCriteria.toString()));
						approximationCriteria.append(' ').append(words[index]);
						approximationMap.put(approximationCriteria.toString(), approximatedList);
					}
					lastFilter = approximationCriteria.toString();
				}
				// Applies the last word to the list from getApproximatedList, already narrowed by
				// the earlier words, and caches the result under lastFilter for the next
				// keystroke.
				final List<ChapterObject> items = searchByWord(words[words.length - 1],
						getApproximatedList(filtering));
				approximationMap.put(lastFilter, items);
				results.values = items;
				results.count = items.size();
			}
			return results;
		}

		private boolean needApproximation(int words) {
			// With an empty cache only queries of two or more words need the chain; otherwise it
			// is rebuilt when there are fewer entries than words minus one.
			return approximationMap.isEmpty() ? words > 1 : approximationMap.size() < words - 1;
		}

		//get list to filtering by word
		private List<ChapterObject> getApproximatedList(String filter) {
			List<ChapterObject> approximatedList;
			if ("".equals(lastFilter)) {
				lastFilter = filter;
				approximatedList = originalItems;
			} else {
				int lastIndexOfSpace = filter.lastIndexOf(' ');
				if (lastIndexOfSpace == -1) {//just get previous list or origin
					// One word: the same query reuses its list; a longer one such as "ali" after
					// "al" narrows the cached "al" list, and any other word restarts from the full
					// list. In both of these last cases the cache is cleared.
					if (lastFilter.equals(filter)) {
						approximatedList = approximationMap.get(lastFilter);
					} else {
						approximatedList = filter.startsWith(lastFilter) ? approximationMap
								.get(lastFilter) : originalItems;
						approximationMap.clear();
						lastFilter = filter;
					}
				} else {
					approximatedList = originalItems;
					// Walks lastFilter back one word at a time, dropping entries, until it equals
					// the query or prefixes it with at most one word more.
					while (!approximationMap.isEmpty()) {
						if (lastFilter.equals(filter)) {
							approximatedList = approximationMap.get(lastFilter);
							break;
						} else if (filter.startsWith(lastFilter) && filter.indexOf(' ', lastFilter.length() + 1) == -1) {
							// The query extends lastFilter within its last word or by one more
							// word, and the caller narrows this list further. The entry is kept
							// only for a whole new word: "al" stays for "al b", but "al b" is
							// dropped for "al bo".
							approximatedList = approximationMap.get(lastFilter);
							if (!filter.matches(Pattern.quote(lastFilter) + "\\s\\S+")) {
								approximationMap.remove(lastFilter);
							}
							lastFilter = filter;
							break;
						}
						approximationMap.remove(lastFilter);
						lastIndexOfSpace = lastFilter.lastIndexOf(' ');
						if (lastIndexOfSpace != -1) {
							lastFilter = lastFilter.substring(0, lastIndexOfSpace);
						}
					}
					if (!lastFilter.equals(filter)) {
						// Nothing cached leads to the query, so the full list is narrowed by each
						// word but the last.
						lastFilter = filter;
						for (String word : filter.substring(0, filter.lastIndexOf(' ')).split(" ")) {
							approximatedList = searchByWord(word, approximatedList);
						}
					}
				}
			}
			return approximatedList;
		}

		//filtering list by word
		private List<ChapterObject> searchByWord(String word, List<ChapterObject> chapters) {
			// A chapter matches when its lowercased text, or any space-separated word of it,
			// starts with word: "li" matches "Sura Light" through "light".
			int size = chapters.size();
			List<ChapterObject> newItems = new ArrayList<ChapterObject>(size);
			for (int i = 0; i < size; i++) {
				ChapterObject chapterObject = chapters.get(i);
				String str = chapterObject.toString().toLowerCase();
				if (str.startsWith(word)) {
					newItems.add(chapterObject);
				} else {
					for (String filterString : str.split(" ")) {
						if (filterString.startsWith(word)) {
							newItems.add(chapterObject);
							break;
						}
					}
				}
			}
			return newItems;
		}
		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; an empty result invalidates the list instead of just
			// refreshing it.
			items = (List<ChapterObject>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

}
