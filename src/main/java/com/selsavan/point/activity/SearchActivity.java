/*
 * Provides a search screen: a keyword field with a clear button, and a list of up to five history
 * suggestions followed by a "clear history" row. A search can come from the keyboard's search
 * action, a tap on a suggestion, or EyeProtectLayer reporting the keyboard hidden while the
 * activity is resumed. Each of these goes through performSearch, which moves the keyword to the
 * front of the persisted "search_history" list, hides MainDialogLayer and the keyboard, and hands
 * the keyword to Shortcuts.searchText. historyList holds the whole history, most recent first, and
 * suggestionList is the filtered slice that updateSuggestions rebuilds for the adapter.
 */
package com.selsavan.point.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.EyeProtectLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.shortcut.Shortcuts;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchActivity extends BaseActivity implements EyeProtectLayer.KeyboardListener {

    private RecyclerView recyclerView;
    private List<String> historyList = new ArrayList<>();
    private List<String> suggestionList = new ArrayList<>();
    private SearchAdapter adapter;
    private EditText searchInput;
    private ImageView cleanButton;

    /**
     * The text watcher uses cleanButton and adapter, which are assigned later in this method; this
     * works because the watcher runs only on text changes, which come after setup.
     */
    private void initViews() {
        searchInput = ViewUtils.findView(this, R.id.et_search);
        searchInput.setHint(" " + getString(R.string.str_search));
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only IME_ACTION_SEARCH is handled. Other actions, and an empty keyword, return
                // false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = searchInput.getText().toString();
                    result = performSearch(keyword);
                }
                return result;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space, so the field does not shift
                // as text appears.
                if (s.length() > 0) {
                    cleanButton.setVisibility(View.VISIBLE);
                } else {
                    cleanButton.setVisibility(View.INVISIBLE);
                }
                updateSuggestions(s.toString());
            }
        });

        cleanButton = ViewUtils.findView(this, R.id.iv_search_clean);
        PressFeedback.applyClickFeedback(cleanButton);
        cleanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which hides this button and shows the five
                // most recent entries.
                searchInput.setText("");
            }
        });

        recyclerView = ViewUtils.findView(this, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new SearchAdapter();
        recyclerView.setAdapter(adapter);

        // Focus and the keyboard are requested 500 ms later on the application handler rather than
        // right away during onCreate.
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, 0);
            }
        }, 500);
    }

    /**
     * Returns false and does nothing for empty keywords. Clearing the field runs the watcher
     * before addToHistory, which then rebuilds the suggestions from the now-empty field, so the
     * list shows the recent entries with this keyword first. Any keyboard-hidden callback
     * afterwards finds empty text and does nothing.
     */
    private boolean performSearch(String keyword) {
        boolean result = false;
        if (!TextUtils.isEmpty(keyword)) {
            result = true;
            searchInput.setText("");
            addToHistory(keyword);
            MainDialogLayer.getInstance().hideAndStop();
            InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            Shortcuts.searchText(keyword);
        }
        return result;
    }

    /**
     * 加载保存的历史记录数据
     */
    private void loadHistory() {
        // A null stored list leaves the history empty. This must run after initViews, because
        // updateSuggestions notifies the adapter created there.
        historyList.clear();
        List<String> strings = DataSave.getDefault().getStringList("search_history");
        if (strings != null) {
            historyList.addAll(strings);
        }
        updateSuggestions(null);
    }

    /**
     * 新增一项历史记录
     */
    private void addToHistory(String keyword) {
        // 如果列表中已经有该项历史，就将其从中删除
        for (Iterator<String> iterator = historyList.iterator(); iterator.hasNext(); ) {
            // Removes the first entry equal to the keyword, so a repeat search moves it rather
            // than adding a copy. Example: [b, a, c] searched with "a" becomes [a, b, c]. No
            // length limit is applied to the stored list; only the suggestions are capped.
            String history = iterator.next();
            if (TextUtils.equals(history, keyword)) {
                iterator.remove();
                break;
            }
        }

        // 每一次搜索的关键词都放在第一位
        historyList.add(0, keyword);

        DataSave.getDefault().putStringList("search_history", historyList);

        updateSuggestions(searchInput.getText().toString());
    }

    /**
     * 更新suggestion栏内容，当输入栏有字符时，列出以这一字符开头的条目（最多5条）；否则列出最近的5条历史条目
     */
    private void updateSuggestions(String text) {
        // Null and empty text both take the most-recent branch. Matching uses a case-sensitive
        // startsWith, e.g. history [apple, apricot, banana] with "ap" gives [apple, apricot].
        suggestionList.clear();

        if (TextUtils.isEmpty(text)) {
            //搜索栏为空时，默认显示最近的5条记录
            for (String history : historyList) {
                suggestionList.add(history);
                if (suggestionList.size() >= 5) {
                    break;
                }
            }
        } else {
            //当搜索栏中有字符时，只显示符合条件的记录
            for (String history : historyList) {
                if (history.startsWith(text)) {
                    suggestionList.add(history);
                    if (suggestionList.size() >= 5) {
                        break;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * On ACTION_SCREEN_OFF, hides the keyboard from searchInput's window; it does nothing while
     * searchInput is unset.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (searchInput != null) {
                    InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        }
    };

    /**
     * Registers or unregisters screenOffReceiver; any exception is printed and swallowed.
     */
    private void toggleScreenOffReceiver(boolean register) {
        try {
            if (register) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(screenOffReceiver, filter);
            } else {
                unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        setTitleText(R.string.search);
        // loadHistory comes after initViews because it notifies the adapter.
        loadHistory();

        toggleScreenOffReceiver(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toggleScreenOffReceiver(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard listener is attached only between onResume and onPause, so keyboard changes
        // never trigger a search while the screen is in the background.
        EyeProtectLayer.getInstance().removeKeyboardListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EyeProtectLayer.getInstance().addKeyboardListener(this);
    }

    /**
     * Renders suggestionList followed by one "clear history" row. Each row's tag tells onClick
     * which kind was tapped: null for the clear row, and the entry text otherwise.
     */
    private class SearchAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHistoryHolder(parent, viewType);
        }

        public HistoryHolder createHistoryHolder(ViewGroup parent, int viewType) {
            View view = android.view.LayoutInflater.from(SearchActivity.this).inflate(R.layout.rv_item_search_history, null);
            HistoryHolder holder = new HistoryHolder(view);
            PressFeedback.applyClickFeedback(holder.layoutSearchItem);
            // Every row shares the adapter as its click listener.
            holder.layoutSearchItem.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHistoryHolder((HistoryHolder) holder, position);
        }

        public void bindHistoryHolder(HistoryHolder holder, int position) {
            // The position just past the last suggestion is the clear row; it hides the content
            // layout and shows the clean text instead.
            if (position == suggestionList.size()) {
                // 清空历史项，tag置空
                holder.layoutSearchItem.setTag(null);
                holder.contentLayout.setVisibility(View.INVISIBLE);
                holder.cleanText.setVisibility(View.VISIBLE);
            } else {
                // 具体历史内容，设置tag为文本
                String text = suggestionList.get(position);
                holder.historyText.setText(text);
                holder.layoutSearchItem.setTag(text);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.cleanText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Example: three suggestions give four rows; with none, the count is 0, so the clear row
         * also disappears.
         */
        @Override
        public int getItemCount() {
            // 最后一项是“清除历史记录”
            return suggestionList.size() > 0 ? suggestionList.size() + 1 : 0;
        }

        @Override
        public void onClick(View view) {
            // 取出tag，根据tag是否存在判断是历史条目还是要清空
            String tag = (String) view.getTag();
            if (TextUtils.isEmpty(tag)) {
                // 执行清空历史操作，清空所有列表，重新显示
                historyList.clear();
                suggestionList.clear();
                DataSave.getDefault().putStringList("search_history", historyList);
                notifyDataSetChanged();
            } else {
                // 执行搜索操作
                performSearch(tag);
            }
        }
    }

    /**
     * Holds the item root, which carries the click and tag, plus the content and clean views that
     * bindHistoryHolder toggles.
     */
    private class HistoryHolder extends RecyclerView.ViewHolder {
        View layoutSearchItem;
        View contentLayout;
        TextView historyText;
        TextView cleanText;

        public HistoryHolder(View itemView) {
            super(itemView);
            layoutSearchItem = ViewUtils.findView(itemView, R.id.layout_search_item);
            contentLayout = ViewUtils.findView(itemView, R.id.layout_search_item_content);
            historyText = ViewUtils.findView(itemView, R.id.tv_search_history);
            cleanText = ViewUtils.findView(itemView, R.id.tv_clean_history);
        }
    }

    @Override
    public void onKeyboardChanged(boolean show) {
        // Hiding the keyboard submits whatever is in the field; empty text is a no-op in
        // performSearch.
        if (!show) {
            performSearch(searchInput.getText().toString());
        }
    }
}
