/*
 * Shows one category's posts in a one- or two-column RecyclerView grid, optionally wrapped in a
 * MoPub adapter that inserts native ads, and opens ArticleActivity for a tapped post. Posts reach
 * the shared list_posts by two routes: loadPosts() reads the local store through
 * ListPostLoaderTask, while LoadMoreListItems tasks are started on view creation, on
 * swipe-to-refresh and, through ListPostRecyclerScrollListener, at the end of the list. A local
 * broadcast for the fragment's category slug shows a background spinner while a download runs and
 * reloads from the store when it ends. list_posts is always filled in place, so the adapter built
 * in onCreate keeps reading it; search results come in through loadPosts(posts, searchTerm).
 */
package com.zalverel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ListPostItemTouchListener;
import com.zalverel.tools.LoadMoreListItems;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;
import com.zalverel.views.CustomStaggeredGridLayoutManager;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import zalverel.android.arfahrerlager.R;

public class ListPostFragment extends Fragment {

    /**
     * Argument keys: onCreate reads the Category under SERIALIZATION and Boolean flags under LOAD
     * and FIRST_LOAD; TITLE is not read in this class.
     */
    public static String SERIALIZATION = "CATEGORY";
    public static String FIRST_LOAD = "FIRST_LOAD";
    public static String LOAD = "LOAD";
    public static String TITLE = "TITLE";

    /**
     * clicked_cat comes from the arguments; mCurrentCat is set to it only when loadPosts() runs,
     * so until then swipe-to-refresh and post taps see null.
     */
    private Category clicked_cat;
    private Category mCurrentCat;

    /**
     * Held by mAdapter and passed to the loader task; it is cleared and refilled in place rather
     * than replaced, because the adapter keeps this same list object.
     */
    private List<PostListItem> list_posts = new ArrayList<>();
    private ListPostsAdapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private MaterialProgressBar loading_in_background;
    private MoPubRecyclerAdapter mMopubAdapter;
    private LoadMoreListItems loadMoreItemsThread;
    private int time = 0;
    private ProgressBar loading_more;
    private LinearLayout layout_loading;
    private TextView txt_nothing;
    private String text_nothing;
    private BroadcastReceiver receiver;
    private SwipeRefreshLayout swipe_to_refresh;
    private ListPostItemTouchListener mRecyclerTouchListener;
    /**
     * Layout manager state saved when a post is tapped and restored in onResume, so coming back
     * from the article keeps the scroll position.
     */
    private Parcelable recyclerViewState;
    private Boolean canLoadPosts = false;
    /**
     * True only for the next LoadMoreListItems started; every place that starts one resets it to
     * false right after.
     */
    private Boolean firstPost = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle =getArguments();
        if(bundle != null){
            clicked_cat =  (Category)getArguments().getSerializable(SERIALIZATION);
            canLoadPosts = (Boolean)bundle.getSerializable(LOAD);
            firstPost = (Boolean)bundle.getSerializable(FIRST_LOAD);
        }
        // Acts only on intents whose "category-slug" equals this category's slug; "start" true
        // marks a download beginning, false its end.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (clicked_cat != null && intent.getStringExtra("category-slug") != null && intent.getStringExtra("category-slug").equals(clicked_cat.getSlug())) {
                    boolean start = intent.getBooleanExtra("start", false);
                    Log.d("Downloading_posts", "Match on category " + clicked_cat.getId());
                    Log.d("Downloading_posts", Boolean.toString(start));
                    if (start) {
                        // The background spinner is shown only over posts already listed and only
                        // while the shared downloading flag is set.
                        if (list_posts.size() > 0 && CommonFunctions.downloading) {
                            if (loading_in_background != null) {
                                loading_in_background.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (loading_in_background != null)
                            loading_in_background.setVisibility(View.GONE);
                        // When the download ends, the stored posts are read again so new ones
                        // appear.
                        loadPosts();
                    }
                }
            }
        };
        // Registered from onCreate until onDestroy unregisters it, so a broadcast can arrive
        // before onCreateView has set the views; the null checks on loading_in_background cover
        // that case.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("downloading-posts"));
        // Built once per fragment, so a recreated view reuses this adapter and its list.
        mAdapter = new ListPostsAdapter(getContext(), list_posts);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two columns when the resources mark a dual layout, or in landscape when the
        // "list_format" preference is "extended", its default; e.g. a landscape phone with
        // "extended" gets 2 spans, and any other format gives 1.
        boolean isDual = getResources().getBoolean(R.bool.is_dual);
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
        boolean showExtended = getActivity().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).getString("list_format", "extended").equals("extended");
        isDual = isDual || (isLandscape && showExtended);
        View rootView = inflater.inflate(R.layout.fragment_grid_posts, container, false);
        txt_nothing = rootView.findViewById(R.id.txt_no_result);
        loading_more = rootView.findViewById(R.id.loading_more);
        mRecyclerView = rootView.findViewById(R.id.gridViewArticles);
        layout_loading = rootView.findViewById(R.id.layout_loading);
        swipe_to_refresh = rootView.findViewById(R.id.swipeRefreshLayout);
        loading_in_background = rootView.findViewById(R.id.loading_in_background);
        // Starts visible; loadPosts(posts, searchTerm) and the end-of-download broadcast hide it.
        loading_in_background.setVisibility(View.VISIBLE);
        setNothingLabel();
        swipe_to_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe cancels any running fetch and starts one for mCurrentCat with the
                // first-load flag set; clearing Utils.canOpen keeps taps in the ad-free list from
                // starting ArticleActivity while it stays false.
                firstPost = true;
                Utils.canOpen = false;
                if(loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()){
                    Log.d("Load_posts:", "canceled on swipe");
                    loadMoreItemsThread.cancel(true);
                }
                loadMoreItemsThread = new LoadMoreListItems(mCurrentCat, getActivity(), null, swipe_to_refresh, firstPost);
                loadMoreItemsThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
                firstPost = false;
            }
        });
        mLayoutManager = new CustomStaggeredGridLayoutManager(isDual ? 2 : 1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemViewCacheSize(3);

        mRecyclerView.addItemDecoration(
                (isDual) ? new ListPostDualItemDecorator(getContext()) : new ListPostItemDecorator(getContext()));



        // The touch listener outlives the view; its callback is set once on first creation, and
        // each new RecyclerView adds the same listener below.
        if (mRecyclerTouchListener == null) {

            mRecyclerTouchListener = new ListPostItemTouchListener(getActivity());

            mRecyclerTouchListener.setListener(new OnPostSelectedListener() {
                @Override
                public boolean onPostSelected(int index) {
                    // Saved before leaving so onResume can restore the scroll position.
                    recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                    if (mMopubAdapter != null) {
                        // Only content rows (view type 0) open an article; ad rows are ignored
                        if (mMopubAdapter.getItemViewType(index) != 0) {
                            return false;
                        } else {
                            // Converts an adapter position into a list_posts index; e.g. with one
                            // ad at position 2, a tap on position 4 maps to index 3.
                            index = mMopubAdapter.getOriginalPosition(index);
                            Intent i = new Intent(getActivity(), ArticleActivity.class);
                            i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, list_posts.get(index).id);
                            if(mCurrentCat!=null)
                                i.putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, mCurrentCat.getSlug());
                            startActivity(i);
                            return true;
                        }
                    } else {


                        // Without ads, adapter positions equal list indexes; the tap counts as
                        // handled even when Utils.canOpen blocks the start.
                        Intent i = new Intent(getActivity(), ArticleActivity.class);


                        i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, list_posts.get(index).id);
                        if(mCurrentCat!=null)
                            i.putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, mCurrentCat.getSlug());
                        if(Utils.canOpen)startActivity(i);
                        return true;
                    }
                }
            });


        }


        mRecyclerView.setAdapter(mAdapter);

        Log.i("frag","frag create view");
        // setupNativeAds returns the ad adapter wrapping mAdapter when ads are configured,
        // otherwise null, and the plain adapter stays.
        if (setupNativeAds(mAdapter) == null) {
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mRecyclerView.setAdapter(mMopubAdapter);
        }

        mRecyclerView.addOnItemTouchListener(mRecyclerTouchListener);
        if(firstPost){
            if(loading_in_background != null)
                loading_in_background.setVisibility(View.VISIBLE);
        }

        // Stored posts are read only when a category was given, since loadPosts() dereferences it.
        if (clicked_cat != null) {
            loadPosts();
        }
        // Any earlier fetch is cancelled before a new one for clicked_cat starts; it carries the
        // FIRST_LOAD flag once, and after the reset a later view creation starts a plain fetch.
        if(loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()){
            Log.d("Load_posts:", "canceled on load");
            loadMoreItemsThread.cancel(true);
        }
        loadMoreItemsThread = new LoadMoreListItems(clicked_cat, getActivity(), null, swipe_to_refresh, firstPost);
        loadMoreItemsThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
        firstPost = false;

        return rootView;
    }

    /**
     * Applies the text only when both the text and the view exist; setNothingText and onCreateView
     * both call this, so the text is set whichever comes last, and the label stays hidden until a
     * result shows it.
     */
    private void setNothingLabel() {
        if (text_nothing != null) {
            if (txt_nothing != null) {
                txt_nothing.setText(text_nothing);
                txt_nothing.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ads are set up only when the platform preference is "mopub", the unit id is non-empty and
     * the interval is above 1; e.g. an interval of 0 or 1 returns null and the list stays ad-free.
     * The interval only gates this, because placement uses MoPub server positioning.
     */
    public RecyclerView.Adapter setupNativeAds(RecyclerView.Adapter adapter) {
        SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        String adId = pref.getString("android_native_ad_unit_id", "");
        int adInterval = pref.getInt("android_native_ad_interval", 0);
        if (pref.getString("advertising_platform", "").equals("mopub") && adId.length() > 0 && adInterval > 1) {

            // Maps each native ad asset to a view in native_ad_layout.
            ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout)
                    .mainImageId(R.id.native_ad_main_image)
                    .iconImageId(R.id.native_ad_icon_image)
                    .titleId(R.id.native_ad_title)
                    .textId(R.id.native_ad_text)
                    .callToActionId(R.id.native_ad_cta_text)
                    .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                    .build();

            MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();


            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

            final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            // A view made again replaces the ad adapter of the last one, which is released first.
            if (mMopubAdapter != null)
                mMopubAdapter.destroy();
            // Wraps the given adapter; ads are requested later, in onResume through loadAds.
            mMopubAdapter = new MoPubRecyclerAdapter(getActivity(), adapter, adPositioning);

            // Register the ad renderer with the adapter.
            mMopubAdapter.registerAdRenderer(adRenderer);
            return mMopubAdapter;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests ads on every resume with the current unit id; does nothing when no ad adapter
        // exists.
        loadAds();
        // Restores the position saved when a post was opened.
        if (recyclerViewState != null)
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        // Image preloading runs only while the fragment is resumed; onPause cancels it.
        if (mAdapter != null)
            mAdapter.startImagePreloading();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null)
            mAdapter.cancelImagePreloading();
    }

    private void loadAds() {
        if (mMopubAdapter != null) {
            SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
            String adId = pref.getString("android_native_ad_unit_id", "");
            mMopubAdapter.loadAds(adId);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad adapter and unregisters the receiver registered in onCreate, both before
        // super.onDestroy.
        if (mMopubAdapter != null)
            mMopubAdapter.destroy();
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        if (swipe_to_refresh != null) {
            swipe_to_refresh.removeAllViews();
        }
        if (loading_in_background != null) loading_in_background.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {

        // Cancels, with interruption, any fetch started by view creation or swipe before the view
        // goes away.
        if(loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()){
            Log.d("Load_posts:", "canceled on load");
            loadMoreItemsThread.cancel(true);
        }
        super.onDestroyView();
    }

    public void setNothingText(String text) {
        text_nothing = text;
        setNothingLabel();
    }

    /**
     * Requires clicked_cat to be non-null. Builds a paging listener for this category and a
     * ListPostLoaderTask that reads stored posts by slug; the task swaps them into list_posts,
     * notifies mAdapter and attaches the listener with the loaded count as its offset.
     */
    public void loadPosts() {
        Log.i("frag","frag load");
        mCurrentCat = clicked_cat;
        Log.d("Current_posts:", String.valueOf(mCurrentCat.getId()));
        final ListPostRecyclerScrollListener scrollListener = new ListPostRecyclerScrollListener(getContext(), mLayoutManager, mCurrentCat, loading_more);
        final ListPostLoaderTask listPostLoaderTask = new ListPostLoaderTask(getContext(), list_posts, mAdapter, mRecyclerView, txt_nothing, layout_loading, scrollListener);
        listPostLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clicked_cat.getSlug());

    }

    /**
     * Shows an already fetched result, such as a search. A non-empty result replaces list_posts;
     * an empty or null one leaves list_posts as it was and only hides the list behind the nothing
     * label.
     */
    public void loadPosts(List<PostListItem> posts, String searchTerm) {
        Log.i("frag","frag load");
        if (posts != null) {
            if (posts.size() > 0) {
                list_posts.clear();
                list_posts.addAll(posts);
                mRecyclerView.setVisibility(View.VISIBLE);
                txt_nothing.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                txt_nothing.setVisibility(View.VISIBLE);
            }
        } else {

            mRecyclerView.setVisibility(View.GONE);
            txt_nothing.setVisibility(View.VISIBLE);
        }
        updateAdapter();
        // Search paging starts its offset at the current result count; the listener of an earlier
        // search is dropped, so only this search's pages are added.
        if (searchTerm != null) {
            mRecyclerView.clearOnScrollListeners();
            SearchPostRecyclerScrollListener scrollListener = new SearchPostRecyclerScrollListener(getContext(), mLayoutManager, searchTerm, loading_more, list_posts.size(), list_posts, mAdapter);
            mRecyclerView.addOnScrollListener(scrollListener);
        }
        // All loading indicators are hidden whatever the result.
        loading_more.setVisibility(View.GONE);
        layout_loading.setVisibility(View.GONE);
        loading_in_background.setVisibility(View.GONE);
    }

    /**
     * Replaces the list with the full loading layout and hides the nothing label.
     */
    public void displayLoading() {
        mRecyclerView.setVisibility(View.GONE);
        layout_loading.setVisibility(View.VISIBLE);
        txt_nothing.setVisibility(View.GONE);
    }

    /**
     * With ads, the ad adapter must be notified so it can recompute ad positions; otherwise the
     * list adapter is told that all rows changed, since loadPosts replaces them.
     */
    private void updateAdapter() {
        if (mMopubAdapter != null) {
            mMopubAdapter.notifyDataSetChanged();
        } else if (mAdapter != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
