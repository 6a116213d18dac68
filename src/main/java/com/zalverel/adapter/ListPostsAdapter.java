/*
 * A RecyclerView adapter that fills compact or extended rows with a post's title, image, excerpt,
 * date, comment count and custom field. The constructor reads the display preferences once and
 * fixes the disk cache strategy and whether rows share two columns. onBindViewHolder sizes each
 * image from the target width. If the item already carries a stored size, which
 * startImagePreloading's background task fills in, the row is sized from that size directly.
 * Otherwise the image is loaded once to learn its intrinsic size and then loaded again with a
 * computed size and crop.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zalverel.activity.FavoritesActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SearchActivity;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressDate;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import zalverel.android.arfahrerlager.R;

public class ListPostsAdapter extends RecyclerView.Adapter<ListPostsAdapter.ViewHolder> {

    /* Constants */
    private static final String DATETIME = "datetime";

    private Context mContext;
    private List<PostListItem> mDataset;
    /**
     * Target image width in pixels, shared by all rows. Both the row layout listener and each bind
     * rewrite it, and in dual-column mode a bind halves it.
     */
    private int width;
    boolean showComments, showCustom, showExcerpt, showExtended, showDates;
    /**
     * Stores, per adapter position, the intrinsic width and height reported by the two-step image
     * load.
     */
    private ConcurrentHashMap<Integer, Pair<Integer,Integer>> sizesCache = new ConcurrentHashMap<>();
    private DiskCacheStrategy strategy;
    /**
     * Maximum image height for the current bind: a ratio of the width on tablets, a fixed resource
     * value on phones.
     */
    private int cropHeight = 0;
    private boolean originalSize = false;
    /**
     * Assigned only in startImagePreloading, so that method must run before cancelImagePreloading.
     */
    private AsyncTask<Void, Void, Void> imagePreloaderTask;
    boolean isDual, isLandscape;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ListPostsAdapter(Context context, List<PostListItem> myDataset) {
        mDataset = myDataset;
        mContext = context;
        SharedPreferences settings =
                context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        showDates = CommonFunctions.getBooleanPreference(settings, "enable_dates", true);
        // Comment counts need both the user preference and the app resource flag.
        showComments = CommonFunctions.getBooleanPreference(settings, "show_comments_count", false) &&
                context.getResources().getBoolean(R.bool.show_comments_in_article_list);

        showCustom = CommonFunctions.getBooleanPreference(settings, "show_custom_field", false);
        showExcerpt = CommonFunctions.getBooleanPreference(settings, "show_excerpts", false);
        // Any list_format value other than "extended" selects the compact layout.
        showExtended = settings.getString("list_format", "extended").equals("extended");
        originalSize = settings.getBoolean("original_size_image_list", false);
        // In original-size mode only the source data is disk-cached; otherwise both source and
        // transformed results are cached.
        if(originalSize) {
            strategy = DiskCacheStrategy.SOURCE;
        } else {
            strategy = DiskCacheStrategy.ALL;
        }
        isDual = context.getResources().getBoolean(R.bool.is_dual);
        isLandscape = context.getResources().getBoolean(R.bool.is_landscape);
        //Allow dual columns in landscape for the extended layout
        if(!isDual){
            // On devices not flagged dual, two columns are still used in landscape when the
            // extended layout is on.
            isDual = isLandscape && showExtended;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View resultView;
        // Compact rows need no width measurement, so no layout listener is attached.
        if (!showExtended) {
            resultView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.article_list_item_compact, parent, false);
        } else {

                final View extendedView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_list_item_extended, parent, false);

            // A global layout listener fires on every layout pass, which is why it keeps waiting
            // until the row reports a width.
            extendedView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {

                                    /*
                                     * At this point the width is available for use.
                                     */
                                    if (extendedView.getWidth() > 0) {
                                        // The listener is removed once the row has a non-zero
                                        // width, so it keeps running until the row has been
                                        // measured.
                                        if (parent.getWidth() != width) {
                                            // Takes the row's measured width when the parent's
                                            // width differs from the cached value.
                                            width = extendedView.getWidth();
                                        }

                                        /*
                                         * Remove the listener; older versions of Android
                                         * use the deprecated method.
                                         */
                                        if (Build.VERSION.SDK_INT < 16) {
                                            // removeOnGlobalLayoutListener exists only from API
                                            // 16, so older releases use the deprecated name.
                                            extendedView.getViewTreeObserver()
                                                    .removeGlobalOnLayoutListener(this);
                                        } else {
                                            extendedView.getViewTreeObserver()
                                                    .removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                }
                            });
                resultView = extendedView;

        }

        ViewHolder vh = new ViewHolder(resultView);
        return vh;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // A position past the end falls back to the first item instead of throwing; on an empty
        // list get(0) still throws.
        final int position = i < mDataset.size() ? i : 0;
        final PostListItem post = mDataset.get(position);
        holder.mTitle.setText(post.title);

        if (!TextUtils.isEmpty(post.image_url)) {

            holder.mImageArt.setVisibility(View.VISIBLE);

            //Get width from parent
            if(mContext instanceof HomepageActivity) {

                // Only these three activities supply a width; in any other context the width left
                // by the previous bind or layout pass is reused.
                width = ((HomepageActivity) mContext).findViewById(R.id.layout_content).getMeasuredWidth();
            } else if (mContext instanceof SearchActivity) {
                width = ((SearchActivity) mContext).findViewById(R.id.layout_content).getMeasuredWidth();
            } else if (mContext instanceof FavoritesActivity) {
                width = ((FavoritesActivity) mContext).findViewById(R.id.layout_content).getMeasuredWidth();
            }
            if (isDual){
                // With two columns each image gets half the content width.
                width = width/2;
            }
            //Simple calculation to set standardized image
            if(Utils.isTablet(mContext)) {
                // The tablet height is the width divided by a ratio from a string resource; for
                // example, a width of 800 and a divider of 2.0 give 400.
                cropHeight  = (int)(width / Double.parseDouble(mContext.getResources().getString(R.string.tabletImageRatioDivider)));

            } else {
                cropHeight = mContext.getResources().getInteger(R.integer.imageMaxHeightPhone);
            }

            if (post.image_url.startsWith("/")) {
                // Relative URLs get the root URL prefixed, and the change is written back to the
                // item.
                post.image_url = SettingsUtils.getRootUrl() + post.image_url;
            }

            System.out.println("Prepare to load: " + post.image_url.toString());
            DrawableRequestBuilder<String> imageProc;
            boolean imageProcessed = false;
            // Stored-size path: the height keeps the image's aspect ratio. For example, width 720
            // and a stored 1200x800 image give 720*800/1200 = 480.
            if(showExtended && width>0 && post.image_width > 0 && post.image_height > 0){
                int height = width*post.image_height/post.image_width;
                holder.mImageArt.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                imageProc = Glide.with(mContext)
                                .load(post.image_url)
                                .dontAnimate()
                                .diskCacheStrategy(strategy)
                                .override(width, height);
                // In original-size mode only portrait images taller than cropHeight are cropped
                // from the top. For example, width 720, height 1080 and cropHeight 600 show a
                // 720x600 view.
                if (height > cropHeight && originalSize && width < height) {
                    imageProc.bitmapTransform(new CropTransformation(mContext, width, cropHeight, CropTransformation.CropType.TOP));
                    holder.mImageArt.setLayoutParams(new LinearLayout.LayoutParams(width, cropHeight));
                } else if(!originalSize){
                    // Outside original-size mode the bitmap is always cropped to the standard
                    // phone height from the top, and the view is sized to cropHeight.
                    imageProc.bitmapTransform(new CropTransformation(mContext, width, mContext.getResources().getInteger(R.integer.imageStandardHeightPhone) , CropTransformation.CropType.TOP));
                    holder.mImageArt.setLayoutParams(new LinearLayout.LayoutParams(width, cropHeight));
                }
                imageProc.into(holder.mImageArt);
                imageProcessed = true;
            }

            // Fallback when no stored size exists, the row is compact, or the width is still
            // unknown. Two builders are made: one to measure, one to display.
            if(!imageProcessed) {
                imageProc =  Glide.with(mContext)
                        .load(post.image_url)
                        .dontAnimate()
                        .diskCacheStrategy(strategy);
                // Declared final so the anonymous target below can finish configuring and start it
                // once the size is known.
                final DrawableRequestBuilder imageProcFinal =  Glide.with(mContext)
                        .load(post.image_url)
                        .dontAnimate()
                        .diskCacheStrategy(strategy);


                // Because super is not called, this first load's drawable is not shown; it only
                // reports the intrinsic size.
                imageProc.into(new GlideDrawableImageViewTarget(holder.mImageArt) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> anim) {

                        if ((resource != null)) {
                            int imgWidth = resource.getIntrinsicWidth();
                            int imgHeight = resource.getIntrinsicHeight();
                            // Keyed by the clamped position captured at bind time, not by the
                            // holder's current position.
                            sizesCache.put(position, new Pair<>(imgWidth, imgHeight));

                            if (showExtended && width > 0 && imgWidth > 0 && imgHeight > 0) {
                                // The same aspect-ratio height as the stored-size path, capped by
                                // a top crop to cropHeight when taller.
                                int height = width * imgHeight / imgWidth;
                                imageProcFinal.override(width, height);
                                if (height > cropHeight) {
                                    imageProcFinal.bitmapTransform(new CropTransformation(mContext, width, cropHeight, CropTransformation.CropType.TOP));
                                }
                                holder.mImageArt.setMaxWidth(width);
                                holder.mImageArt.setMaxHeight(cropHeight);
                            }
                            // The second request always runs, but it gets no override or crop when
                            // the size or width is unknown.
                            imageProcFinal.into(holder.mImageArt);
                    }

            }});
            }
        } else {
            System.out.println("Nothing to load");
            // Recycled holders may still show an earlier item's image, so the drawable is cleared
            // as well as hidden.
            holder.mImageArt.setVisibility(View.GONE);
            holder.mImageArt.setImageDrawable(null);
        }

        // Optional views are reset to hidden before each bind so a recycled row keeps nothing from
        // its previous item.
        holder.excerpt.setVisibility(View.GONE);
        if (holder.excerpt != null && showExcerpt && !TextUtils.isEmpty(post.excerpt)) {
            holder.excerpt.setText(post.excerpt);
            holder.excerpt.setVisibility(View.VISIBLE);
        }

        if (showDates) {
            // The global date-type setting chooses between the date-time parser and the post's own
            // date string.
            if (SettingsUtils.getDateType().equals(DATETIME)) {
                holder.mDate.setText(WordpressDate.getInstance().parse(post.date));
            } else {
                holder.mDate.setText(Post.getDateString(post.date));
            }
        } else {
            // With dates off, the date text gets a single space instead of a date.
            holder.mDate.setText(" ");
        }

        int comments = post.comments_count;

        holder.mCommentsImage.setVisibility(View.GONE);
        holder.mCommentsText.setVisibility(View.GONE);
        // The helper re-checks the comment-count setting on every bind; a count of zero never
        // shows the icon or text.
        if (comments > 0 && MySharedPreferences.willShowCommentsCount(mContext)) {

            holder.mCommentsText.setText(Integer.toString(comments));
            holder.mCommentsImage.setVisibility(View.VISIBLE);
            holder.mCommentsText.setVisibility(View.VISIBLE);
        }

        holder.mCommentsAndDateLine.setVisibility(View.GONE);
        // The shared date/comments line stays visible if either of its parts is shown.
        if (showDates || (comments > 0 && MySharedPreferences.willShowCommentsCount(mContext))) {
            holder.mCommentsAndDateLine.setVisibility(View.VISIBLE);
        }


        holder.mCustom1.setVisibility(View.GONE);
        if (showCustom) {
            holder.mCustom1.setVisibility(View.VISIBLE);
            holder.mCustom1.setText(post.custom1);
        }

        // Only some row layouts contain the spacer; it fills the gap when neither the custom field
        // nor the excerpt is visible.
        if(holder.mSpace != null){
            holder.mSpace.setVisibility(View.GONE);
            if(holder.mCustom1.getVisibility() != View.VISIBLE && holder.excerpt.getVisibility() != View.VISIBLE) {
                holder.mSpace.setVisibility(View.VISIBLE);
            }
        }

    }

    public void cancelImagePreloading(){
        // Passing true allows the worker thread to be interrupted; the task also stops after its
        // current item once it sees the cancel flag.
        imagePreloaderTask.cancel(true);
    }

    public void startImagePreloading(){
        imagePreloaderTask = new ImageDownloaderTask(mContext, mDataset);
        // The thread-pool executor lets the preload run in parallel with other AsyncTasks instead
        // of queueing on the default serial executor.
        imagePreloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts items directly, with no header or footer rows.
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mDate;
        public ImageView mImageArt;
        public TextView excerpt;
        public ImageView mCommentsImage;
        public TextView mCommentsText;
        public TextView mCustom1;

        public LinearLayout mCommentsAndDateLine;
        public Space mSpace;

        public ViewHolder(View v) {
            super(v);
            // Views are looked up once per holder; an id missing from the inflated layout leaves
            // its field null, as the spacer check relies on.
            mImageArt = (ImageView) v.findViewById(R.id.img_art);
            mTitle = (TextView) v.findViewById(R.id.txt_title_art);
            excerpt = (TextView) v.findViewById(R.id.txt_excerpt);
            mCustom1 = (TextView) v.findViewById(R.id.txt_custom1);
            mDate = (TextView) v.findViewById(R.id.txt_date_art);
            mCommentsText = (TextView) v.findViewById(R.id.text_comments);
            mCommentsImage = (ImageView) v.findViewById(R.id.image_comments);
            mCommentsAndDateLine = (LinearLayout) v.findViewById(R.id.commentsLine);

            mSpace = (Space) v.findViewById(R.id.space);
        }
    }

}
