package com.zalverel.activity;

/**
 * Shows a post's Disqus comments page, given as WebActivity.EXTRA_URL.
 */
public class DisqusCommentsActivity extends WebActivity {
}
