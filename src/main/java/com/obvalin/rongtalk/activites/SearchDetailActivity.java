/*
 * Fragment that searches one category of data, chosen by the integer KEY_INDEX argument, and lists
 * the hits. onFragmentCreate reads the index and the starting text, and createView must follow it
 * because it builds the hint, adapter and Searcher from that index. Each text change stores the
 * query and calls refreshResults. refreshResults either clears the list or runs the category's
 * Searcher on an AsyncTask and pushes the results into the adapter. While resumed, the fragment
 * observes contact data, and bursts of change notices are collapsed into one refresh 500 ms after
 * the last one. Index 4 gets a title but no Searcher and no observer.
 */
package com.obvalin.rongtalk.activites;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.search.ContactSearcher;
import com.obvalin.rongtalk.search.FunctionSearcher;
import com.obvalin.rongtalk.search.GroupSearcher;
import com.obvalin.rongtalk.search.RcsSearcher;
import com.obvalin.rongtalk.search.SearchResult;
import com.obvalin.rongtalk.search.Searcher;
import com.obvalin.rongtalk.search.SmsSearcher;
import com.obvalin.rongtalk.ui.adapters.SearchDetailAdapter;
import com.jalvezo.rongxin.R;

import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;

/**
 * <p/>
 * 搜索 可以搜索联系人 群组 RCS消息 短信 功能
 */


public class SearchDetailActivity extends BaseFragment implements ContactsDataGlobal.ContactDataObserver {

    /**
     * 页面标示
     */
    private int index;

    /**
     * Latest query text: seeded from KEY_SEARCH in onFragmentCreate and overwritten on every text
     * change.
     */
    private String searchText;

    public final static String KEY_INDEX = "key_index";

    public final static String KEY_SEARCH = "key_search";
    /**
     * 搜索框
     */
    private SearchView searchView;
    /**
     * 搜索结果的适配器
     */
    private SearchDetailAdapter adapter;

    /**
     * Stays null for index 4 or any index without a case in createSearcher, which turns search()
     * into a no-op.
     */
    private Searcher<SearchResult> searcher;
    /**
     * 搜索结果列表
     */
    private ListView listView;
    /**
     * 黄页页面的标记
     */
    private boolean skipSearch = false;

    /**
     * Set by refreshResults and read when a background search finishes. A search that completes
     * after the box was emptied therefore cannot refill the list.
     */
    private boolean queryEmpty = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; used only to delay and
     * cancel refreshRunnable.
     */
    private Handler handler = new Handler();

    public SearchDetailActivity() {
    }

    /**
     * Keeps the bundle as the fragment's arguments so onFragmentCreate can read KEY_INDEX and
     * KEY_SEARCH from it.
     */
    public SearchDetailActivity(Bundle args) {
        super();
        arguments = args;
    }

    /**
     * Posted with a delay by onContactDataChange and removed in onFragmentDestroy.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshResults();
        }
    };


    @Override
    public View createView(Context context, LayoutInflater inflater) {
        super.createView(context, inflater);
        fragmentView = new android.widget.LinearLayout(context);
        // -1 is MATCH_PARENT, so the wrapper fills its container.
        fragmentView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        View view = inflater.inflate(R.layout.search_detail_layout, null);
        ((LinearLayout) fragmentView).addView(view);
        // The layout was inflated with a null root, so addView supplies default LinearLayout
        // params, which makes this cast valid. Those defaults wrap content, hence the override to
        // fill the wrapper.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(layoutParams);

        //view中的事件不处理向下传递
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch keeps taps from falling through to whatever lies under
                // this fragment.
                return true;
            }
        });
        view.findViewById(R.id.actionbar_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishFragment();
            }
        });
        String indexTitle = getIndexTitle(index);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint("搜索" + indexTitle);
        searchView.requestFocus();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (adapter != null) {
                    // Returning true overrides SearchView's default close handling, so only the
                    // results are cleared and the typed text stays.
                    adapter.update(null);
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit does nothing; results already follow each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                searchText = query;
                // Each keystroke starts a new search with no delay.
                refreshResults();
                return true;
            }
        });
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new SearchDetailAdapter(context, indexTitle);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                NLog.i("SearchDetailActivity", "onItemClick");
                // Positions below the header count are header rows, not SearchResult items, so
                // they are ignored.
                if (parent.getContext() != null && position >= listView.getHeaderViewsCount()) {
                    clearSearchFocus();
                    SearchResult searchResult = (SearchResult) parent.getItemAtPosition(position);
                    searchResult.getDetail(parent.getContext());
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change drops the search box focus.
                clearSearchFocus();
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });

        if (index == 4) {
            skipSearch = true;
        }
        createSearcher(context);
        //设置查询的条件
        if (index != 4) {
            // Setting the query fires onQueryTextChange, which runs the first search with the text
            // passed in the arguments. Index 4 skips this.
            searchView.setQuery(searchText, true);
        }
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt(KEY_INDEX);
            // Any index below 6 is accepted and only then is the search text read. Missing
            // arguments or an index of 6 or more return false.
            if (index < 6) {
                searchText = args.getString(KEY_SEARCH);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Drops a pending debounced refresh so it cannot run after the fragment is gone.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (4 != index) {
            // Registered under a fixed key, the same one onPause uses to unregister, so only
            // resumed periods receive change notices.
            ContactsDataGlobal.instance().registerObserver("SearchDetailActivity", this);
            // Re-runs the current query on every resume, so data that changed while paused shows
            // up.
            refreshResults();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (4 != index) {
            ContactsDataGlobal.instance().unRegisterObserver("SearchDetailActivity");
        }
    }

    /**
     * 根据不同的页面生成不用的seacher
     */
    private void createSearcher(Context context) {
        if (index == 0) {
            searcher = new ContactSearcher(context);
        } else if (index == 1) {
            searcher = new GroupSearcher(context);
        } else if (index == 2) {
            searcher = new RcsSearcher(context);
        } else if (index == 3) {
            searcher = new SmsSearcher(context);
        } else if (index == 5) {
            searcher = new FunctionSearcher(context);
        }
    }

    private String getIndexTitle(int page) {
        // Index to title, used in the search hint and passed to the adapter. Index 4 has a title
        // even though it has no Searcher; any unmapped index gives an empty string.
        return (page == 0) ? "联系人" : (page == 1) ? "群组" : (page == 2) ? "RCS消息" : (page == 3) ? "短信" : (page == 5) ? "功能" : (page == 4) ? "黄页" : "";
    }


    private void clearSearchFocus() {
        if ((searchView != null) && (searchView.hasFocus())) {
            searchView.clearFocus();
        }
    }

    private void search(String searchString) {
        NLog.i("SearchDetailActivity", "searchString : " + searchString);
        // Null and empty queries, or a missing Searcher, start no task.
        if (searcher != null && !TextUtils.isEmpty(searchString)) {

            new AsyncTask<String, Void, List<SearchResult>>() {
                @Override
                protected List<SearchResult> doInBackground(String... params) {
                    return doSearch(params);
                }

                @Override
                protected void onPostExecute(List<SearchResult> results) {
                    // onPostExecute runs on the main thread, so the adapter is only touched there.
                    publishResults(results);
                }

                protected List<SearchResult> doSearch(String... params) {
                    String strQueryKey = params[0];
                    return searcher.search(strQueryKey, Integer.MAX_VALUE, 0);
                }

                protected void publishResults(List<SearchResult> results) {
                    // Logs -1 when the Searcher returned null instead of a list.
                    NLog.i("SearchDetailActivity", "onPostExecute size : " + (results == null ? -1 : results.size()));
                    if (!queryEmpty) {
                        adapter.update(results);
                    }
                }
            }.execute(searchString);
        }
    }

    private void refreshResults() {
        // TextUtils.isEmpty treats null and "" the same, so a cleared box and a missing argument
        // both clear the list.
        if (TextUtils.isEmpty(searchText)) {
            queryEmpty = true;
            if (adapter != null) {
                adapter.update(null);
            }
        } else {
            queryEmpty = false;
            search(searchText);
        }
    }

    @Override
    public void onContactDataChange() {
        // Debounce: each notice cancels the pending refresh and schedules a new one. Changes at 0,
        // 200 and 400 ms give a single refresh at 900 ms.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 500);
    }
}
