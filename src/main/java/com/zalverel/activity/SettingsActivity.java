package com.zalverel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ToolbarUtils;

import zalverel.android.arfahrerlager.R;

public class SettingsActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.action_settings);

        Switch on_off_push = findViewById(R.id.btn_push_notifications);
        RelativeLayout push_settings = findViewById(R.id.layout_push);

        final MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());

        Boolean preferences_on_off_push = preferences.getPreferencesPush();
        // Setting the saved state happens before the listener is attached, so it does not write
        // the preference again.
        on_off_push.setChecked(preferences_on_off_push);

        if (preferences_on_off_push) {
            push_settings.setVisibility(View.VISIBLE);
        } else {
            push_settings.setVisibility(View.GONE);
        }

        on_off_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written on every change, so leaving the screen needs no
                // separate save.
                preferences.setPreferencesPush(isChecked);
                if (isChecked) {
                    push_settings.setVisibility(View.VISIBLE);
                } else {
                    push_settings.setVisibility(View.GONE);
                }
            }

        });

        on_off_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);

        Button buttonAbout = findViewById(R.id.button_about);
        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URL lets the system choose a browser to open the about
                // page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_about)));
                startActivity(browserIntent);
            }
        });


        final RelativeLayout layoutAbout = findViewById(R.id.layout_about);
        // The about layout, text and divider line share one flag, so they are always all shown or
        // all hidden.
        layoutAbout.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);

        final TextView textAbout = findViewById(R.id.text_about);
        textAbout.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);

        final View line = findViewById(R.id.line);
        line.setVisibility(getResources().getBoolean(R.bool.show_about) ? View.VISIBLE : View.GONE);


        String copyrightText = SettingsUtils.getCopyrightString();
        if (copyrightText.length() > 0) {
            TextView copyRight = findViewById(R.id.button_copyright);
            copyRight.setText(copyrightText);
        }

    }


    /**
     * Opens the per-category push settings. It takes a View so it matches the form of a layout
     * onClick handler.
     */
    public void showPushSettings(View view) {
        Intent intent = new Intent(this, PushSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }


}
