package com.zalverel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows the Facebook comments of a post: WebActivity.EXTRA_URL carries the post's permalink, which
 * is turned into the address of Facebook's comments plugin page for it.
 */
public class FacebookCommentsActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A copy is set so that a recreated activity, which gets the original intent, wraps the
        // permalink only once.
        Intent intent = new Intent(getIntent());
        intent.putExtra(EXTRA_URL, "https://www.facebook.com/plugins/comments.php?href="
                + Uri.encode(getIntent().getStringExtra(EXTRA_URL)));
        setIntent(intent);
        super.onCreate(savedInstanceState);
    }
}
