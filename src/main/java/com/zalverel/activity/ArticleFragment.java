/*
 * Displays one post inside a pager page: its HTML in a web view that uses the post URL as base,
 * optionally topped by a featured header image. setPostId must run before onCreateView because the
 * view is built from mPost, and setValueCallbackSettable must also come first because the chrome
 * client is created in onCreateView. The post comes from the local posts table, or from
 * ZalverelAPI when it is missing there, in which case it is stored. The header image is scaled to
 * the screen width, cropped from the top to a maximum height, and recomputed on configuration
 * changes.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ImageClickListener;
import com.zalverel.tools.ImageSaveListener;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.views.ZalverelChromeClient;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.List;

import zalverel.android.arfahrerlager.R;

public class ArticleFragment extends Fragment {
    private ImageView headerImage;

    private ZalverelWebChromeClient mWebChromeClient;

    private boolean showImages;
    private boolean originalSize = false;
    /**
     * Upper bound for the header height, read from resources on every refresh and also read by the
     * asynchronous Glide callback.
     */
    private int maxHeight = 0;

    private View layout = null;

    private MLWebViewWithLoading webView;

    private ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable;

    private Post mPost;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True only when both the stored enable_featured_images preference (default false) and the
        // resource flag allow featured images.
        showImages = CommonFunctions.getBooleanPreference(getActivity().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE),
                "enable_featured_images", false) && getResources().getBoolean(R.bool.enable_featured_images);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the header so its scaling follows the new screen width.
        refreshHeaderImage();
    }

    public Post getPost() {
        return mPost;
    }

    /**
     * Looks in the local posts table first; on a miss the post is fetched through ZalverelAPI and,
     * if found, inserted so the next lookup succeeds. If both fail mPost stays null, and the view
     * then loads no content.
     */
    public void setPostId(int postId) {
        PostsTable postsTable = new PostsTable(getContext());
        postsTable.open();
        mPost = postsTable.getPostsById(postId);
        postsTable.close();
        if (mPost == null) {
            ZalverelAPI api = new ZalverelAPI();
            mPost = api.getPost(postId);
            if (mPost != null) {
                postsTable.open();
                postsTable.insertItemWithCheck(mPost, null);
                postsTable.close();
            }
        }
    }

    public void setValueCallbackSettable(ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable) {
        this.valueCallbackSettable = valueCallbackSettable;
    }

    /**
     * Only valid after onCreateView has created mWebChromeClient.
     */
    public void onHideCustomView() {
        this.mWebChromeClient.onHideCustomView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.layout_web, container, false);

        headerImage = layout.findViewById(R.id.article_img);
        webView = layout.findViewById(R.id.txt_descr_art);

        final RelativeLayout layout_error = layout.findViewById(R.id.layout_error);
        Button btn_retry_connection = layout.findViewById(R.id.btn_retry_connection);
        // Retry hides the error panel and reloads the post only when a connection exists;
        // otherwise the panel stays and a toast is shown.
        btn_retry_connection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonFunctions.hasInternet(getActivity())) {
                    layout_error.setVisibility(View.GONE);
                    webView.reloadArticle(getActivity(), mPost, layout_error);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        mWebChromeClient = new ArticleActivityChromeClient(getActivity(), webView, valueCallbackSettable);
        webView.setWebChromeClient(mWebChromeClient);
        // Without a post the web view is still set up, but gets no tag, content or header.
        if (mPost != null) {
            webView.setTag(mPost.getId());
        }
        webView.setup(getActivity(), new ZalverelWebViewClient(getActivity(), webView.getWebView()));
        // The script bridge registered as jsInterface receives the post's image list, or null when
        // there is no post.
        webView.addJavascriptInterface(new ArticleJavascriptInterface(getActivity(), mPost != null ? mPost.getList_images() : null, webView.getWebView()), "jsInterface");
        webView.enableProgress(true);
        webView.setImageTouchListener(new ImageSaveListener(getActivity(), webView.getWebView()));
        webView.setDrawingCacheEnabled(true);
        // forcing the content to fit the screen size
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The same settings are applied both to the wrapper and to its inner WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getWebView().getSettings().setJavaScriptEnabled(true);
        webView.getWebView().getSettings().setSupportMultipleWindows(false);
        webView.getWebView().getSettings().setLoadWithOverviewMode(true);
        webView.getWebView().getSettings().setUseWideViewPort(true);

        registerForContextMenu(webView);

        if (mPost != null) {
            refreshHeaderImage();

            String data = mPost.getContent();
            // The post URL as base makes relative links and images resolve against the post's
            // address; every view creation also records a post-open event.
            webView.loadDataWithBaseURL(mPost.getURL(), data, "text/html", "UTF-8", null);
            EventsTracker.getTracker().trackPostOpen(mPost, " ", null);
        }
        return layout;
    }

    /**
     * Does nothing until onCreateView has set webView, when there is no post or image list, or
     * when featured images are off; only the first image is used.
     */
    private void refreshHeaderImage() {
        List<Image> images = mPost != null ? mPost.getList_images() : null;
        if (webView != null && images != null && showImages) {
            if (!images.isEmpty()) {

                Image.ImageStructure imgStr = null;
                Image firstImage = images.get(0);
                SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
                // A non-empty big thumbnail is preferred, otherwise the medium size. A URL
                // starting with "/" gets the root URL prefixed and written back into the thumbnail
                // object itself, so it persists across refreshes, and the startsWith check keeps
                // the prefix from being added twice.
                if (firstImage.getBig_thumb() != null && firstImage.getBig_thumb().url != null && firstImage.getBig_thumb().url.length() > 0) {
                    headerImage.setScaleType(ImageView.ScaleType.CENTER);

                    imgStr = firstImage.getBig_thumb();
                    if (imgStr.url.startsWith("/")) {
                        imgStr.url = SettingsUtils.getRootUrl() + imgStr.url;
                    }

                } else if (showImages) {
                    boolean showExtended = settings.getString("list_format", "extended").equals("extended");
                    if (showExtended) {
                        imgStr = firstImage.getMedium();
                    } else {
                        imgStr = firstImage.getMedium();
                    }
                }

                if (imgStr != null) {
                    originalSize = settings.getBoolean("original_size_featured_image", false);
                    final int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    maxHeight = getResources().getInteger(R.integer.header_img_height);

                    // With known dimensions the height is scaled to the screen width, multiplying
                    // before dividing to keep integer precision: an 800x600 image on a 1080-pixel
                    // screen gives 600*1080/800 = 810. If that exceeds maxHeight, the bitmap is
                    // cropped from the top to maxHeight and the view is capped there.
                    if (imgStr.height > 0 && imgStr.width > 0) {
                        DrawableRequestBuilder<String> imageProc = Glide.with(getActivity()).load(imgStr.url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL);
                        int height = imgStr.height * width / imgStr.width;
                        headerImage.setMaxHeight(height);
                        imageProc.override(width, height);
                        if (height > maxHeight) {
                            imageProc.bitmapTransform(new CropTransformation(getActivity(), width, maxHeight, CropTransformation.CropType.TOP));
                            headerImage.setMaxHeight(maxHeight);
                        } else {
                            imageProc.bitmapTransform(new CropTransformation(getActivity(), width, height, CropTransformation.CropType.TOP));
                        }
                        imageProc.into(headerImage);
                    } else {
                        final DrawableRequestBuilder<String> imageProcFinal = Glide.with(getActivity()).load(imgStr.url);
                        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Loads the bitmap first to learn its size, then loads the header scaled to the screen width
                        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation
                                    glideAnimation) {
                                if (resource != null) {
                                    int imgWidth = resource.getWidth();
                                    int imgHeight = resource.getHeight();
                                    if (imgWidth > 0 && imgHeight > 0) {
                                        // Same scaling as the known-size branch, here from the
                                        // decoded bitmap; when a dimension is zero the header is
                                        // loaded without an override.
                                        int height = width * imgHeight / imgWidth;
                                        imageProcFinal.override(width, height);
                                        if (height > maxHeight) {
                                            imageProcFinal.bitmapTransform(new CropTransformation(getActivity(), width, maxHeight, CropTransformation.CropType.TOP));
                                            headerImage.setMaxHeight(maxHeight);
                                        } else {
                                            headerImage.setMaxHeight(height);
                                        }
                                        headerImage.setMaxWidth(width);
                                    }
                                    imageProcFinal.into(headerImage);
                                }
                            }
                        };
                        Glide.with(getActivity()).load(imgStr.url).asBitmap().into(target);
                    }

                    headerImage.setVisibility(View.VISIBLE);
                    headerImage.setBaselineAlignBottom(false);

                    final Image.ImageStructure clickedImage = imgStr;
                    // Tapping the header hands the chosen image's URL to launchImages.
                    headerImage.setOnClickListener(new View.OnClickListener() {
                        ImageClickListener imageSaveListener = new ImageSaveListener(getActivity(), webView.getWebView());

                        @Override
                        public void onClick(View view) {
                            imageSaveListener.launchImages(clickedImage.url);
                        }
                    });
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume and pause to the inner WebView, which stops extra work
        // such as animations while paused.
        webView.getWebView().onResume();
        webView.getParent().clearChildFocus(webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.getWebView().onPause();
    }
}
