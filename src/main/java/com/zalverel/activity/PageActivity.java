/*
 * Shows one content page in a web view, below a toolbar and a navigation drawer whose items are
 * copied from the shared Utils.menu. onCreate picks the Page from the intent. Opened from the
 * menu, it looks the id up in PagesTable. Otherwise it searches the stored page tree by id, or
 * loads the given URL straight into the web view. When a Page is found, LoadPageData fetches its
 * HTML off the UI thread and fills the web view. It shows a retry panel if the fetch returned
 * nothing, and wires up the list of child pages.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalverel.adapter.PageChildAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Page;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.LinearListView;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ProgressLoadListener;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;
import com.zalverel.views.ZalverelWebChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import zalverel.android.arfahrerlager.R;

public class PageActivity extends DrawerFragmentActivity {

    public static String EXTRA_IS_FROM_MENU = "EXTRA_IS_FROM_MENU";
    public static String EXTRA_URL = "EXTRA_URL";
    public static String EXTRA_ID = "EXTRA_ID";
    public static String EXTRA_INDEX_PAGE = "EXTRA_INDEX_PAGE";
    private MLWebViewWithLoading webview_page;
    RelativeLayout layout_error ;
    Button btn_retry_connection;
    private Page page;
    private LinearListView children;
    private boolean showChildren;

    /**
     * Depth-first search for the page whose id equals pageId, descending into list_children only
     * while the enable_hierarchical_pages preference (default true) is on. Example: pageId 7 and
     * pages [A(id 3, children [B(id 7)])]: A does not match, the recursion into A's children
     * returns B, and B is returned. Returns null when no page at any searched depth matches. The
     * preference is read again for every page that does not match.
     */
    public static Page getPage(int pageId, List<Page> pages) {
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.id == pageId) {
                return page;
            } else {
                SharedPreferences prefs = BaseApplication.getInstance().getApplicationContext().getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
                boolean showChildren = CommonFunctions.getBooleanPreference(prefs, "enable_hierarchical_pages", true);

                if (showChildren && page.list_children != null && page.list_children.size() != 0) {
                    page = getPage(pageId, page.list_children);
                    if (page != null) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationView = findViewById(R.id.navigationView);

        Menu menu = navigationView.getMenu();
        // Utils.menu is shared state; when it is null, the drawer keeps the menu its layout
        // defines.
        if (Utils.menu != null) {
            menu.clear();
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem mi = Utils.menu.getItem(i);
                MenuItem added = menu.add(mi.getGroupId(), mi.getItemId(), mi.getOrder(), mi.getTitle());
                // Each copied item keeps the original intent, so a drawer tap can start the same
                // target.
                added.setIntent(mi.getIntent());
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);

        webview_page = findViewById(R.id.txt_page);
        webview_page.setup(this, null);
        webview_page.setWebChromeClient(new ZalverelWebChromeClient(this, webview_page, null));
        webview_page.enableProgress(true);
        layout_error = findViewById(R.id.layout_error);
        btn_retry_connection = findViewById(R.id.btn_retry_connection);
        children = findViewById(R.id.childList);
        SharedPreferences prefs = getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);

        showChildren = CommonFunctions.getBooleanPreference(prefs, "enable_hierarchical_pages", true);

        // A missing extra counts as coming from the menu. A child-page tap sends false, since
        // PagesTable holds only the top-level pages.
        boolean isFromMenu = getIntent().getBooleanExtra(EXTRA_IS_FROM_MENU, true);
        int id = getIntent().getIntExtra(EXTRA_ID, 0);
        if (isFromMenu) {
            PagesTable pagesTable = new PagesTable(PageActivity.this);
            pagesTable.open();
            page = pagesTable.getById(id);
            pagesTable.close();
        } else {
            // With neither the menu flag nor EXTRA_ID, page stays null and nothing is loaded.
            if (getIntent().hasExtra(EXTRA_ID)) {
                String url = getIntent().getStringExtra(EXTRA_URL);

                if (showChildren) {
                    PagesTable pagesTable = new PagesTable(PageActivity.this);
                    pagesTable.open();
                    List<Page> list = pagesTable.getAll();
                    pagesTable.close();
                    page = PageActivity.getPage(id, list);
                    // The id is not in the page tree, so the page is shown from its raw URL
                    // instead of fetched HTML.
                    if (page == null) {
                        webview_page.loadUrl(url);
                    }
                } else {
                    page = null;
                    webview_page.loadUrl(url);
                }
            }
        }
        children.setVisibility(View.GONE);

        // LoadPageData reads page in its field initializers, so it may only be created once page
        // is non-null.
        if (page != null) {
            new LoadPageData().execute();
        }

        if (getResources().getBoolean(R.bool.show_page_titles) && page != null) {
            ToolbarUtils.setTitle(this, toolbar, page.getTitle());
        }

        AdsController.showInterstitial(this, true);

    }


    private class LoadPageData extends AsyncTask<Void, Void, Void> {

        String data =null;
        String url = page.getMl_link();
        String [] array_url = url.split("\\?");
        final StringBuffer buffer = new StringBuffer(array_url[0]);
        String [] url_params = array_url[1].split("=");
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            webview_page.setProgress(ProgressLoadListener.PROGRESS_INDETERMINATE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // buffer, with its value URL-encoded, is used only by the retry button. The fetch
                // below and the tracking call use the unencoded url.
                buffer.append("?"+ url_params[0]+"="+ URLEncoder.encode(url_params[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            // A null result stands for a failed fetch, and onPostExecute shows the error panel for
            // it.
            data = CommonFunctions.getPageContent(PageActivity.this, page, url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(data == null){
                layout_error.setVisibility(View.VISIBLE);
                btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry hides the panel and reloads only when a connection exists;
                        // otherwise it only shows a toast, so the user can press again.
                        if (CommonFunctions.hasInternet(getApplicationContext())) {
                            layout_error.setVisibility(View.GONE);
                            webview_page.reloadPage(PageActivity.this, page, buffer.toString(), layout_error);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }else{
                // Passing the root URL as base lets relative links and images in the HTML resolve
                // against the site.
                webview_page.loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
            }

            // Needs list_children to be non-null whenever hierarchical pages are enabled.
            if(showChildren && page.list_children.size() >0){
                webview_page.setChildView(children);
                PageChildAdapter listAdapter = new PageChildAdapter(PageActivity.this, R.layout.item_page_child, page.list_children);
                children.setAdapter(listAdapter);
                children.setOnItemClickListener(new LinearListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView adapterView, View view, int pos, long id) {
                        // Each child opens a new PageActivity stacked on this one, which finds
                        // the child id in the page tree.
                        int childId = page.list_children.get(pos).id;
                        Intent i = new Intent(PageActivity.this, PageActivity.class);
                        i.putExtra(PageActivity.EXTRA_ID, childId);
                        i.putExtra(PageActivity.EXTRA_IS_FROM_MENU, false);
                        startActivity(i);
                        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
                    }
                });
                // The child list stays hidden here; setChildView hands it to the web view.
                children.setVisibility(View.GONE);
            }

            EventsTracker.getTracker().trackPageOpen(url);

        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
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
