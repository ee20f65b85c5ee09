/*
 * A button that, on click, opens a translucent dialog listing localized language names just below
 * itself. Picking an entry sets the button text to the first two letters of the matching entry in
 * R.array.languages and passes that entry to the registered LanguageChangeListener. onLayout
 * records the button's width and its height, adjusted by the top of the visible display frame;
 * showListView uses these to place the list, and onLayout re-places it while the dialog is
 * showing. Tapping outside the list, or pressing back, hides the list and closes the dialog.
 */
package com.ik.quranlib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ik.quranlib.R;
import com.ik.quranlib.adapters.DropListAdapter;

public class DropDownList extends Button {

    private int buttonWidth = 0;
    private int buttonHeight = 0;
    private final Rect rect = new Rect();
    private final Context context;
    private DialogList dialog;

    public DropDownList(Context context) {
        super(context);
        this.context = context;
    }

    public DropDownList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DropDownList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        buttonWidth = right - left;
        // The list's top margin is the button's screen y plus this value. For example, a 100 px
        // button with the visible frame starting at 50 gives 100 + 2 - 50 = 52.
        buttonHeight = bottom - top + 2;

        getWindowVisibleDisplayFrame(rect);
        buttonHeight = buttonHeight - rect.top;

        if (dialog != null && dialog.isShowing()) {
            dialog.showListView();
        }
    }

    @Override
    public boolean performClick() {

        // A new dialog is created only when none is showing, so repeated clicks don't stack
        // dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new DialogList(context);
            dialog.setCancelable(true);
            dialog.show();
        }
        return super.performClick();
    }

    private class DialogList extends Dialog {

        private ListView listView;
        private DropListAdapter adapter;
        private int listWidth = 0;

        public DialogList(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            // Rows show the localized names; listWidth is the widest row as measured by the
            // adapter.
            adapter = new DropListAdapter(context, R.layout.drop_list_item, R.id.text, context.getResources().getStringArray(R.array.languages_loc));
            listWidth = adapter.getMaxWidth();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dropdown_list);

            View dialogParent = findViewById(R.id.outside_view);

            dialogParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            listView = (ListView) findViewById(R.id.drop_list);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes R.array.languages, so that array must list languages in the
                    // same order as languages_loc.
                    String language = context.getResources().getStringArray(R.array.languages)[position];
                    setText(language.substring(0,2));
                    notifyLanguageListener(language);
                    onBackPressed();
                }
            });

            showListView();

        }

        /**
         * The list is listWidth + 60 wide. If it would run past the right screen edge, it is
         * right-aligned with the button. For example, on a 1080 px screen with the button at x
         * 900, 120 wide, and a 260 px list: 900 + 260 > 1080, so the left margin is 900 - 260 +
         * 120 = 760 and the list ends at 1020, the button's right edge.
         */
        private void showListView() {
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int[] location = new int[2];
            // Dialog has no getLocationOnScreen, so this calls the enclosing button's method,
            // giving the button's position on screen.
            getLocationOnScreen(location);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            param.width = listWidth + 60;
            if (location[0] + param.width > width) {
                param.setMargins(location[0] - param.width + buttonWidth, location[1] + buttonHeight, 0, 0);
            } else {
                param.setMargins(location[0], location[1] + buttonHeight, 0, 0);
            }
            listView.setLayoutParams(param);
            listView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBackPressed() {
            // The list is hidden before the dialog is dismissed.
            listView.setVisibility(View.GONE);
            super.onBackPressed();
        }
    }

    private LanguageChangeListener languageListener;

    public void setOnLanguageChangeListener(LanguageChangeListener listener) {
        this.languageListener = listener;
    }

    private void notifyLanguageListener(String language){
        if(languageListener != null){
            languageListener.onLanguageSelected(language);
        }
    }

    public interface LanguageChangeListener {
        public void onLanguageSelected(String lang);
    }
}
