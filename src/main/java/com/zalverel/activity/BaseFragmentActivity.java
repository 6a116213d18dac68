package com.zalverel.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ValueCallback;

import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.views.ZalverelChromeClient;

/**
 * Base of every activity: while in front it runs the shake listener and is the download manager's
 * activity; it opens the file picker for the web views' file chooser, answering their callback with
 * the picked file.
 */
public class BaseFragmentActivity extends AppCompatActivity implements ZalverelChromeClient.ValueCallbackSettable {

    private static final int FILE_CHOOSER_REQUEST = 1001;

    /**
     * Pending file chooser callback, answered once in onActivityResult and then cleared.
     */
    private ValueCallback<Uri[]> mValueCallback;

    @Override
    protected void onResume() {
        super.onResume();
        ShakeSensorListener.startShakeListener();
        ShakeSensorListener.setActivity(this);
        ZalverelDownloadManager.getDownloadManager().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShakeSensorListener.stopShakeListener();
    }

    @Override
    public void setValueCallback(ValueCallback<Uri[]> callback) {
        mValueCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && mValueCallback != null) {
            // A cancelled pick still answers, with null, so the web view can open the chooser again.
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
            mValueCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            mValueCallback = null;
        }
    }
}
