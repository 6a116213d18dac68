/*
 * Runs the app's startup gate. On creation it applies a logout request or a pushed plugin URL from
 * the launching intent. It then either shows a blocking login dialog, when subscriptions are
 * enabled and a stored credential is missing, or starts the background LoadingData task at once. A
 * successful login in that dialog also starts LoadingData. LoadingData first asks a remote server
 * whether the app is switched off, setting the shared killed flag if so; otherwise it fetches
 * settings and menu data and may clear the cached posts table. Back on the UI thread it shows a
 * contact dialog or calls loadGoodHomepage, which forwards push extras and finishes this screen.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.CacheUtils;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;

import io.fabric.sdk.android.Fabric;

import java.net.HttpURLConnection;
import java.net.URL;

import zalverel.android.arfahrerlager.R;

/**
 * The SplashScreen Activity displays the splash screen, which is the first
 * screen seen by the user when starting up the app.
 * <p/>
 * At this point, it entails loading the settings and the categories
 * for the left menu on homepage.
 * <p/>
 * Once these have been loaded, then the HomepageActivity is launched.
 *
 */
public class SplashScreenActivity extends BaseFragmentActivity {

    /**
     * Set on the background thread by LoadingData when the remote check answers 200, then read in
     * onPostExecute on the UI thread to choose between the contact dialog and the homepage.
     */
    private boolean killed = false;

    public static final String EXTRA_LOGOUT = "performLogout";
    /**
     * Static, so it outlives this activity; it becomes true when the left-menu fetch returned
     * null. It is written inside LoadingData before the homepage is started.
     */
    public static boolean nothing_to_display = false;

    public ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up first so that exceptions logged later by this activity and its
        // tasks can be reported.
        Fabric.with(this, new Crashlytics());

        //set the background to null
        getWindow().setBackgroundDrawable(null);

        //This sets the layout to the splash page.
        setContentView(R.layout.splashscreen);

        // The logout runs before the login check further down, so that check sees the state after
        // logout.
        boolean performLogout = this.getIntent().getBooleanExtra(SplashScreenActivity.EXTRA_LOGOUT, false);
        if (performLogout) {
            CommonFunctions.subscriptionLogout();
        }
        Bundle bundle = getIntent().getExtras();
        // A non-empty plugin_url extra replaces the stored appetizer_url setting after the cache
        // is cleaned. An empty or absent extra changes nothing. apply() writes the preference
        // asynchronously.
        if (bundle != null) {
            String url = bundle.getString("plugin_url", "");
            if (url.length() > 0) {
                Utils.cleanCache();
                SharedPreferences sp = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("appetizer_url", url);
                edit.apply();
            }
        }

        progress = findViewById(R.id.splash_progress);

        // While the login dialog is up, loading waits until a successful login starts LoadingData
        // from the dialog; otherwise loading starts here.
        if (!showSubscriptionsLogin())
            new LoadingData().execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a logout request delivered to an already running instance; unlike onCreate, it
        // neither re-checks login nor restarts loading.
        boolean performLogout = intent.getBooleanExtra(SplashScreenActivity.EXTRA_LOGOUT, false);
        if (performLogout) {
            CommonFunctions.subscriptionLogout();
        }
    }

    /**
     * Starts the HomepageActivity, forwarding the push notification extras,
     * and finishes the splash screen.
     */
    public void loadGoodHomepage() {
        // NO_ANIMATION, together with overridePendingTransition(0, 0) below, makes the switch from
        // splash to homepage happen without a visible transition.
        Intent homepageIntent = new Intent(getApplicationContext(), HomepageActivity.class);
        homepageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Post id and URL are copied only when the push marker is present, so a post id sent
        // without the marker is dropped. The post id falls back to 0 only if the extra is not an
        // int.
        if (getIntent().hasExtra(HomepageActivity.EXTRA_IS_FROM_PUSH)) {
            if (getIntent().hasExtra(HomepageActivity.EXTRA_POST_ID)) {
                homepageIntent.putExtra(HomepageActivity.EXTRA_POST_ID, getIntent().getIntExtra(HomepageActivity.EXTRA_POST_ID, 0));
            }
            if (getIntent().hasExtra(HomepageActivity.EXTRA_URL)) {
                homepageIntent.putExtra(HomepageActivity.EXTRA_URL, getIntent().getStringExtra(HomepageActivity.EXTRA_URL));
            }
            homepageIntent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
        }

        //Starts the HOMEPAGE!
        startActivity(homepageIntent);

        //overrides the default transition with no transition
        this.overridePendingTransition(0, 0);
        // Finishing removes the splash from the back stack, so Back on the homepage does not
        // return here.
        finish();
    }

    /**
     * True only when the subscriptions resource flag is on and at least one stored credential is
     * null. An empty string counts as present.
     */
    private boolean needsSubscriptionsLoginDialog() {
        boolean subscriptions_enable = getApplicationContext().getResources().getBoolean(R.bool.subscriptions);
        MySharedPreferences sub = new MySharedPreferences(getApplicationContext());
        return ((subscriptions_enable) && (sub.getSubscriptionUsername() == null || sub.getSubscriptionPassword() == null));
    }

    /**
     * Returns true when it has shown the login dialog, in which case the caller must not start
     * loading; false means no login is needed. The dialog is prefilled with any stored credentials
     * and cannot be cancelled by touching outside it.
     */
    public boolean showSubscriptionsLogin() {
        final AlertDialog.Builder dialog_login;
        MySharedPreferences sub = new MySharedPreferences(getApplicationContext());
        boolean subscriptions_enable = needsSubscriptionsLoginDialog();
        if (subscriptions_enable) {
            dialog_login = new AlertDialog.Builder(this);

            LayoutInflater inflater = LayoutInflater.from(this);
            View alertDialogView = inflater.inflate(R.layout.dialog_login, null);
            final EditText txt_username = (EditText) alertDialogView.findViewById(R.id.login_username);
            final EditText txt_password = (EditText) alertDialogView.findViewById(R.id.login_password);
            final CheckBox showPasswordCheck = (CheckBox) alertDialogView.findViewById(R.id.login_show_password);
            final View showPasswordLabel = alertDialogView.findViewById(R.id.login_show_password_label);
            final Button btn_register = (Button) alertDialogView.findViewById(R.id.btn_register);
            final Button btn_forgot = (Button) alertDialogView.findViewById(R.id.btn_forgetpassword);
            setupPasswordShowListeners(showPasswordCheck, showPasswordLabel, txt_password);
            txt_username.setText(sub.getSubscriptionUsername());
            txt_password.setText(sub.getSubscriptionPassword());


            // One listener serves both link buttons, telling them apart by identity and opening
            // the register or forgotten-password page in a browser.
            View.OnClickListener mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == btn_register) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_customer_about)));
                        startActivity(mIntent);
                    } else if (v == btn_forgot) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_forget_password)));
                        startActivity(mIntent);
                    }
                }
            };

            btn_register.setOnClickListener(mListener);
            btn_forgot.setOnClickListener(mListener);

            dialog_login.setView(alertDialogView);
            dialog_login.setTitle(getString(R.string.action_login));
            dialog_login.setCancelable(false);
            // A positive button is declared here so that getButton in onShow can find it; this
            // empty listener is replaced there.
            dialog_login.setPositiveButton(getString(R.string.action_login), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                }
            });

            final AlertDialog dialog = dialog_login.create();
            // getButton only returns the button once the dialog is showing, which is why the click
            // handler is swapped in here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface d) {

                    // replace the default listener so the dialog stays open while logging in
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.setTitle(getString(R.string.loading));
                            subscriptionLogin(dialog);
                        }
                    });
                }

                // The field values are read on the UI thread and the credentials are checked in a
                // background task; every UI change from there goes through runOnUiThread. Each
                // click starts a new task, and a false result restores the login label so the user
                // can try again.
                private void subscriptionLogin(final AlertDialog dialog) {
                    final String username = txt_username.getText().toString(), password = txt_password.getText().toString();

                    final android.app.AlertDialog finalDialog = dialog;
                    final android.widget.Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Log.i("subscriptions", "start");

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        finalDialog.setTitle(getString(R.string.loading));
                                        loginButton.setText(getString(R.string.loading));
                                    }
                                });

                                // On success the dialog is dismissed and the normal data load
                                // begins; on a false result the dialog stays open with an error
                                // title.
                                if (CommonFunctions.subscriptionLogin(username, password)) {
                                    Log.d("subscriptions", "Login OK");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            finalDialog.dismiss();
                                            new LoadingData().execute();
                                        }
                                    });
                                } else {
                                    Log.e("subscriptions", "Login ERROR");
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            finalDialog.setTitle(getString(R.string.error_try_again));
                                            loginButton.setText(getString(R.string.action_login));
                                        }
                                    });
                                }
                            } catch (final Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                                Log.e("subscriptionLogin", "e: " + e);
                            }
                            return null;
                        }
                    }.execute(null, null, null);
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the release of an uncancelled Back press is handled, so one press calls
                    // finish once and closes the whole activity; any other key falls through to
                    // the dialog's default handling.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Switches the password field between visible and masked text. The label forwards its clicks
     * to the checkbox, so both controls change the same state.
     */
    private void setupPasswordShowListeners(final CheckBox showPasswordCheck,
                                            View showPasswordLabel, final EditText txt_password) {
        showPasswordCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            txt_password
                                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        } else {
                            txt_password
                                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                        // Puts the cursor at the end of the text after the input type changes.
                        txt_password.setSelection(txt_password.length());
                    }
                });

        showPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordCheck.performClick();
            }
        });
    }

    /**
     * Sends a HEAD request to a per-package address, and only an HTTP 200 counts as the kill
     * signal. Any other status, a network failure or any exception yields false, so the app
     * carries on when offline. It does network work, so it is called from
     * LoadingData.doInBackground rather than the UI thread.
     */
    public boolean killFileExists() {
        boolean home_fetched = false;
        String URLName = "http://www.app-vendor.example/kill/" + getPackageName();
        try {
            // With redirects off, a 3xx answer is returned as is and is not treated as 200. This
            // setting is static and applies to HttpURLConnection objects created afterwards in the
            // process.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            home_fetched = (con.getResponseCode() == 200);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return home_fetched;
    }


    /**
     * Runs the kill check and the data loads off the UI thread, then picks the next screen in
     * onPostExecute.
     */
    private class LoadingData extends AsyncTask<Void, Void, Void> {

        public LoadingData() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (killFileExists()) {
                killed = true;
            } else {
                CommonFunctions.getSettings(SplashScreenActivity.this);
                nothing_to_display = CommonFunctions.getAllForLeftMenu(SplashScreenActivity.this) == null;
                CacheUtils.refreshCacheTimer("settings_update_time");

                // Cached posts are cleared only when a connection is available, so offline users
                // keep the previously stored posts.
                if (CommonFunctions.hasInternet(getApplicationContext())) {
                    PostsTable postsT = new PostsTable(getApplicationContext());
                    postsT.open();
                    postsT.clearTable();
                    postsT.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //The app has been disabled remotely: offer to contact us
            if (killed) {
                // The spinner is hidden and a dialog that cannot be cancelled is shown in place of
                // the homepage. Its only button opens a mail app addressed to the configured
                // email, with an empty subject and body.
                progress.setVisibility(View.GONE);
                String app_name = BaseApplication.getInstance().getResources().getString(R.string.app_name);
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
                // The message resource is a format pattern that takes the app name as its single
                // argument.
                builder.setTitle(getString(R.string.alert)).setMessage(String.format(getString(R.string.demo_mode_disabled_contact_info), app_name))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.contact_us), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String email = BaseApplication.getInstance().getResources().getString(R.string.email);

                                final Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                                Uri data = Uri.parse("mailto:" + email + "?subject=" + "" + "&body=" + "");
                                mailIntent.setData(data);
                                startActivity(mailIntent);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                loadGoodHomepage();
            }
        }
    }

}
