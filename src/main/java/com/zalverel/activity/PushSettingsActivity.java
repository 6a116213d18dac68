/*
 * Lets the user pick which post categories push notifications are sent for, or switch on "all".
 * The category list comes from the locally stored menu data, and the activity falls back to the
 * home screen if that is missing. The chosen category ids are shown as checked rows in a grid.
 * They are written to the "tags" string set in ZalverelPreferences only when the user leaves
 * through back or the up arrow. The device registration is then updated. The "all" switch state is
 * stored at once through MySharedPreferences.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Switch;

import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.push.Device;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ToolbarUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zalverel.android.arfahrerlager.R;

public class PushSettingsActivity extends BaseFragmentActivity {

    Switch on_off_all;
    ArrayList<String> names;
    ArrayList<String> tags;
    GridView tag_list;
    ArrayAdapter<String> adapter;
    /**
     * Category ids used when "all" is on, computed from the menu categories by
     * categoryIdsInFilter.
     */
    Set<String> defaultTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.push_settings);

        CategoryPage cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(this);

        // No stored menu data means no categories to offer. The activity clears back to
        // HomepageActivity and finishes, and the rest of onCreate is skipped.
        if (cat_pages_menu == null) {
            Intent intent = new Intent(this, HomepageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
            finish();
            return;
        }

        final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences",
                Context.MODE_PRIVATE);
        names = new ArrayList<String>();
        tags = new ArrayList<String>();
        defaultTags = CommonFunctions.categoryIdsInFilter(this, cat_pages_menu.getList_categories());
        Set<String> tag_set = prefs.getStringSet("tags", new HashSet<String>());

        Category item;
        // Starts at 1, so the first menu category is never offered. names and tags stay parallel
        // to grid positions: with categories [c0, c1, c2], position 0 is c1 and position 1 is c2.
        for (int i = 1; i < cat_pages_menu.getList_categories().size(); i++) {
            item = cat_pages_menu.getList_categories().get(i);
            names.add(item.getName());
            tags.add("" + item.getId());
        }
        // names added

        on_off_all = findViewById(R.id.btn_all);
        tag_list = findViewById(R.id.tag_list);


        // names set in list
        String[] tag_listArray = names.toArray(new String[names.size()]);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, tag_listArray);
        tag_list.setAdapter(adapter);

        final MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());

        Boolean preferences_on_off_all = preferences.getPreferencesAll();
        on_off_all.setChecked(preferences_on_off_all);
        // While "all" is on, the grid is disabled and dimmed to a third of full opacity; its
        // checks are kept but ignored on save.
        tag_list.setEnabled(!preferences_on_off_all);
        tag_list.setAlpha(preferences_on_off_all ? 0.33f : 1.0f);

        // iterating all names  and check names

        for (int i = 0; i < adapter.getCount(); i++) {
            // A row is checked when its category id is in the saved tag set. On first use the
            // saved set is empty, so every row starts unchecked.
            if (tag_set.contains(tags.get(i))) {
                tag_list.setItemChecked(i, true);
            } else {
                tag_list.setItemChecked(i, false);
            }
        }

        on_off_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the switch value is stored here; the tag set itself waits for saveSettings.
                preferences.setPreferencesAll(isChecked);
                tag_list.setEnabled(!isChecked);
                tag_list.setAlpha(isChecked ? 0.33f : 1.0f);
            }

        });

        on_off_all.setOnClickListener(new View.OnClickListener() {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveSettings();

                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the up arrow, saving first and then finishing, instead of calling
        // the default back handling.
        saveSettings();
        finish();
    }

    /**
     * Builds the tag set from the switch and grid and stores it. It resets last_push_registration
     * to -1, then asks Device to re-register. Example: "all" off with grid positions 0 and 2
     * checked stores {tags[0], tags[2]}; "all" on stores defaultTags whatever the grid shows. Any
     * exception from the update is logged to Crashlytics and not rethrown, so leaving the screen
     * still completes.
     */
    public void saveSettings() {
        final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        Set<String> tags_set = new HashSet<String>();
        if (on_off_all.isChecked()) {
            tags_set = defaultTags;
            prefEditor.putStringSet("tags", tags_set);
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (tag_list.isItemChecked(i)) {
                    tags_set.add(tags.get(i));
                }
            }
            prefEditor.putStringSet("tags", tags_set);
        }

        prefEditor.putLong("last_push_registration", -1);
        // apply writes in the background, so the preferences read by the update already hold the
        // new values in memory.
        prefEditor.apply();
        try {
            Device.getInstance().update();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
