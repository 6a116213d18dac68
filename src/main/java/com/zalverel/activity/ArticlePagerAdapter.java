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

    List<Integer>         mPostIds = new ArrayList<Integer>();
    BaseFragmentActivity mActivity;

    public ArticlePagerAdapter(int postId, BaseFragmentActivity activity) {
        super(activity.getSupportFragmentManager());

        mPostIds.add(postId);
        mActivity = activity;
    }

    public ArticlePagerAdapter(List<Integer> postIds, BaseFragmentActivity activity) {
        super(activity.getSupportFragmentManager());

        // A null list leaves the adapter empty, so getCount returns 0.
        if (postIds != null) {
            mPostIds.addAll(postIds);
        }
        mActivity = activity;
    }

    @Override
    public int getCount() {
        int result = 0;

        if (mPostIds != null) {
            result = mPostIds.size();
        }

        return result;
    }

    @Override
    public ArticleFragment getItem(int position) {
        ArticleFragment articleFragment = new ArticleFragment();

        articleFragment.setPostId(mPostIds.get(position));

        articleFragment.setValueCallbackSettable(mActivity);
        return articleFragment;
    }

    public Post getPost(int position) {
        Post result = null;
        if (position < mPostIds.size()) {
            // Builds a new fragment through getItem and reads its post, rather than asking the
            // pager for the page it holds. Positions at or past the end of the list yield null.
            result = getItem(position).getPost();
        }
        return result;
    }
}
