/*
 * Background task that loads a page of posts for one category and refreshes the locally stored
 * favourite posts. It blocks post opening while it runs: the constructor clears Utils.canOpen and
 * onPostExecute sets it back. On a first load it does not download a page. Instead it clears
 * stored posts when online, refreshes the left-menu data and re-reads the category by slug, or by
 * id 0 when the slug is empty, and then asks a HomepageActivity to rebuild its drawer. Otherwise
 * it downloads posts at the given offset and re-fetches each favourite by id into the posts table,
 * and both paths then hide the loading view and stop the swipe refresh.
 */
package com.zalverel.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.zalverel.activity.HomepageActivity;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes an Integer offset, reports no progress and returns the downloaded post list; the list is
 * null after the first-load and no-category paths.
 */
public class LoadMoreListItems extends
        AsyncTask<Integer, Void, List<Post>> {
    /**
     * Replaced during a first load by the row re-read from the categories table.
     */
    private Category mCurrentCat = null;
    private Context context = null;
    private View loadingMore = null;
    /**
     * Only the first value passed to execute is used; it stays null if execute gets no arguments.
     */
    private Integer offset = null;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set in doInBackground by the first-load and no-category paths, then read and reset in
     * onPostExecute, which runs after doInBackground returns.
     */
    private Boolean refreshCategories = false;
        /**
         * Cleared once consumed, so the first-load path runs at most once for this task instance.
         */
        private Boolean firstLoad = false;

    /**
     * Constructing the task already blocks opening posts, even before execute is called; only
     * onPostExecute restores the flag.
     */
    public LoadMoreListItems(Category category, Context context_, View loadingMore, SwipeRefreshLayout swipeRefreshLayout, Boolean do_firstLoad) {
        mCurrentCat = category;
        context = context_;
        this.loadingMore = loadingMore;
        this.mSwipeRefreshLayout = swipeRefreshLayout;
        this.firstLoad = do_firstLoad;
        // Helper string do not open post when list is loading
        Utils.canOpen = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("Load_posts:", "start");
        if (loadingMore != null) {
            loadingMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCancelled() {
        Log.d("Load_posts:", "cancel");

        super.onCancelled();
    }

    @Override
    protected List<Post> doInBackground(Integer... offsets) {
        List<Post> list = null;
        if (offsets != null && offsets.length > 0) {
            offset = offsets[0];
        }
        if (mCurrentCat != null) {
            System.out.println("TESTING: firstload = " + firstLoad.toString());
            if (firstLoad) {
                firstLoad = false;
                refreshCategories = true;
                    String slug = mCurrentCat.getSlug();
                    // Stored posts are wiped only when a connection exists, so offline the cached
                    // posts stay in place.
                    if(CommonFunctions.hasInternet(context)) {
                        CommonFunctions.clearPostsFromDb(context);
                    }
                    CommonFunctions.getAllForLeftMenu(context);
                    final CategoriesTable tbl = new CategoriesTable(context);
                    tbl.open();
                    // A first load always starts over at offset 0, whatever value was passed to
                    // execute.
                    offset = 0;
                    // A null or empty slug selects the category with id 0; for example slug ""
                    // leads to getCategoryById(0).
                    if(slug == null || slug.isEmpty()){
                        mCurrentCat = tbl.getCategoryById(0);
                    }else{
                        mCurrentCat = tbl.getCategoryBySlug(slug);
                    }
                    tbl.close();
            }
            else {
                Log.d("Load_posts:", "start loading posts from category " + mCurrentCat.getSlug());
                list = CommonFunctions.downloadPosts(context, mCurrentCat.getSlug(), offset);
                FavoritesTable favTable = new FavoritesTable(context);
                favTable.open();
                // Favourites are stored only as post ids, so each one is fetched again through the
                // API before being saved.
                List<Integer> list_favorites_id = favTable.getAllFav();
                favTable.close();
                // If getAllFav returns null, no favourite is fetched or saved.
                if (list_favorites_id != null) {
                    List<Post> list_fav_posts = new ArrayList<Post>();
                    ZalverelAPI mApi = new ZalverelAPI();
                    for (Integer postId : list_favorites_id) {
                        Post post = mApi.getPost(postId);
                        list_fav_posts.add(post);
                    }
                    PostsTable pt = new PostsTable(context);
                    pt.open();
                    for (Post post : list_fav_posts) {
                        // A post the API returned as null is skipped rather than inserted; the
                        // others go in with an empty second argument to insertItemWithCheck.
                        if (post != null)
                            pt.insertItemWithCheck(post, "");
                    }
                    pt.close();
                }
            }
        }
        else {
            System.out.println("TESTING: No cat selected");
            // Without a category nothing is downloaded and null is returned, but the drawer is
            // still rebuilt afterwards.
            refreshCategories = true;
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Post> postList) {
        super.onPostExecute(postList);
        System.out.println("TESTING: refreshCategories = " + refreshCategories.toString());
        if(refreshCategories){
            refreshCategories = false;
            // update list view in drawer...
            try {
                // The drawer updates only when the context is a HomepageActivity. An exception
                // from updateDrawer is printed, not rethrown, so the cleanup below still runs.
                if (context instanceof HomepageActivity) {
                    ((HomepageActivity) context).updateDrawer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loadingMore != null)
            loadingMore.setVisibility(View.GONE);

        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
        Log.d("Load_posts:", "finish");

        // Now user can open posts
        Utils.canOpen = true;
    }

}
