/*
 * Feeds a fragment pager one ArticleFragment per post id. The ids are kept in order in an integer
 * list that either constructor fills. Fragments are created on request and given their id plus the
 * host activity as their value callback target.
 */
package com.zalverel.activity;

import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalverel.object.Post;

import java.util.ArrayList;
import java.util.List;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    List<Integer>         mPosts = new ArrayList<Integer>();
    BaseFragmentActivity mActivity;

    public ArticlePagerAdapter(int post, BaseFragmentActivity activity) {
        super(activity.getSupportFragmentManager());

        mPosts.add(post);
        mActivity = activity;
    }

    public ArticlePagerAdapter(List<Integer> posts, BaseFragmentActivity activity) {
        super(activity.getSupportFragmentManager());

        // A null list leaves the adapter empty, so getCount returns 0.
        if (posts != null) {
            mPosts.addAll(posts);
        }
        mActivity = activity;
    }

    @Override
    public int getCount() {
        int result = 0;

        if (mPosts != null) {
            result = mPosts.size();
        }

        return result;
    }

    @Override
    public ArticleFragment getItem(int position) {
        ArticleFragment articleFragment = new ArticleFragment();

        articleFragment.setPostId(mPosts.get(position));

        articleFragment.setValueCallbackSettable(mActivity);
        return articleFragment;
    }

    public Post getPost(int position) {
        Post result = null;
        if (position < mPosts.size()) {
            // Builds a new fragment through getItem and reads its post, rather than asking the
            // pager for the page it holds. Positions at or past the end of the list yield null.
            result = getItem(position).getPost();
        }
        return result;
    }
}
