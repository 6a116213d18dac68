/*
 * Reads the image URLs and the start index from the intent and feeds them to a ViewPager. Its
 * adapter inflates one page per URL and loads it with Glide, and a page-change listener keeps the
 * counter text in step with the shown page.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import zalverel.android.arfahrerlager.R;

/**
 * Swipes through an article's images (EXTRA_IMAGES, a list of URLs) starting at EXTRA_POSITION,
 * with an "n / total" counter.
 */
public class ImagePagerActivity extends BaseFragmentActivity {

    public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";

    private List<String> mImages;
    private TextView mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        // Read before the adapter is set, because getCount and showCounter both use the list's
        // size.
        mImages = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
        mCounter = findViewById(R.id.image_counter);

        ViewPager pager = findViewById(R.id.image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCounter(position);
            }
        });
        // The caller may pass -1 when the tapped image was not found; the pager clamps it to 0.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
        // Needed for start index 0, which is already current and so raises no onPageSelected call.
        showCounter(pager.getCurrentItem());
    }

    private void showCounter(int position) {
        // Positions are zero-based, so page 0 of 4 reads "1 / 4".
        mCounter.setText((position + 1) + " / " + mImages.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is all
            // that is needed.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.item_image_page, container, false);
            ImageView image = page.findViewById(R.id.image);
            Glide.with(ImagePagerActivity.this).load(mImages.get(position)).into(image);
            // The adapter attaches the page itself, as the pager expects. destroyItem removes that
            // same view again.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
