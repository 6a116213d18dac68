/*
 * Finds post items whose image size is still unknown and records each image's real size in the
 * posts table, on a background thread. An item qualifies when it has a non-empty image URL and
 * both stored dimensions are zero. For each one the task starts a Glide bitmap load at original
 * size, and the listener writes the bitmap's width and height to the posts table by post id. A URL
 * starting with "/" is prefixed with the root URL on the item itself, so whoever holds the same
 * list sees the change.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.SettingsUtils;

import java.util.List;

/**
 * Keeps the caller's list by reference; ListPostsAdapter passes its own dataset, so URL rewrites
 * land on the items it binds.
 */
class ImageDownloaderTask extends AsyncTask<Void, Void, Void> {

    private List<PostListItem> mDataset;
    private Context context;

    public ImageDownloaderTask(Context context, List<PostListItem> dataset){
        mDataset = dataset;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for(int i = 0; i < mDataset.size(); i++){
            final PostListItem post = mDataset.get(i);
            // Null items, items without a URL and items already measured are skipped, so a second
            // run only retries images whose size was never stored.
            if(post != null && post.image_height == 0 && post.image_width == 0 && !TextUtils.isEmpty(post.image_url)) {

                if(post.image_url.startsWith("/")) {
                    post.image_url = SettingsUtils.getRootUrl() + post.image_url;
                }

                //Preloading bitmap
                Glide.with(context)
                        .load(post.image_url)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                                      // Returning false leaves failure handling to Glide; the
                                      // stored size stays zero, so a later run tries that image
                                      // again.
                                      @Override
                                      public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        return false;
                                      }

                                      @Override
                                      public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                          if (resource != null) {
                                                                // Each loaded bitmap opens its own table object and
                                                                // closes it right after one size update keyed by
                                                                // post id.
                                                                PostsTable postsTable = new PostsTable(context);
                                                                postsTable.open();
                                                                postsTable.updateImageSize(post.id, resource.getWidth(), resource.getHeight());
                                                                postsTable.close();
                                              Log.d("IMAGEPRELOAD", post.image_url);
                                              Log.d("IMAGEPRELOAD", isFromMemoryCache ? "From memoryCache" : "");
                                              // The bitmap is only needed for its size, so it is
                                              // handed back to Glide, which owns and may reuse it,
                                              // right after the sizes are read.
                                              Glide.clear(target);
                                          }
                                          // Returning false lets Glide go on to deliver the bitmap
                                          // to the target as usual.
                                          return false;
                                      }
                                }

                        )
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

            }

            // Cancellation is checked only after an item's load has been started; loads already
            // handed to Glide are not stopped here.
            if(isCancelled()){
                break;
            }
        }

        return null;
    }
}
