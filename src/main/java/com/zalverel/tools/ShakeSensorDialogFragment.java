/*
 * Lets the user point the app at a different site in demo mode. The dialog takes an address,
 * probes it first for the v2 plugin layout and then for the v1 layout on a background thread, and
 * on success stores the address and plugin URL and restarts the app. Each failure shows an alert
 * whose OK button re-shows this same fragment with the typed text in lastUrl, so the field keeps
 * its content across attempts. The probe changes the global Utils.VERSION, which the SettingsUtils
 * URL getters read.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;

import zalverel.android.arfahrerlager.R;

public class ShakeSensorDialogFragment extends DialogFragment{

    public static final String ADDRESS = "address";

    private EditText input;
    /**
     * Text to prefill on the next onCreateDialog; it is set by showDemoModeAlert before
     * re-showing, or taken from the arguments.
     */
    private String lastUrl;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            String saved = savedInstanceState.getString("savedUrl", "");
            if (saved.length() > 0)
                lastUrl = saved;
        }

        if(lastUrl == null)
            lastUrl = getArguments().getString(ADDRESS);

        input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        if (lastUrl == null) {
            String rootUrl = preferences.getString(SettingsUtils.ROOT_URL, "http://");
            input.setText(rootUrl);
        }
        else
            input.setText(lastUrl);

        // Puts the cursor at the end so typing continues after the prefilled text.
        input.setSelection(input.getText().length());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.demo_mode).setMessage(R.string.demo_mode_inst).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final Editable value = input.getText();
                        if(value.toString().length() == 0) {
                            showDemoModeAlert(getActivity(), getActivity().getResources().getString(R.string.demo_mode_wrong_url), value.toString());
                        } else {
                            // The plugin probes are network requests, so they run off the UI
                            // thread; their answer is handled back on it.
                            final Activity activity = getActivity();
                            new AsyncTask<Void, Void, Boolean>() {
                                String url = value.toString();
                                String pluginUrl;

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Utils.VERSION is global: it is set to 2 so getPluginUrl
                                    // returns the v2 path, then to 1 for the fallback probe, and
                                    // restored only if both probes fail, so on success the layout
                                    // that answered stays selected.
                                    Integer oldVersion = Utils.VERSION;
                                    Utils.VERSION = 2;
                                    boolean isOkay = true;

                                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                                        url = "http://" + url;

                                    pluginUrl = url + SettingsUtils.getPluginUrl();
                                    ZalverelAPI api = new ZalverelAPI();
                                    String version = api.getPluginVersion(pluginUrl);
                                    // A null version means that layout did not answer; a fresh
                                    // ZalverelAPI is created for the v1 probe.
                                    if (version == null) {
                                        Utils.VERSION = 1;
                                        pluginUrl = url + SettingsUtils.getPluginUrl();
                                        api = new ZalverelAPI();
                                        if(api.getPluginVersion(pluginUrl) == null) {
                                            Utils.VERSION = oldVersion;
                                            isOkay = false;
                                        }
                                    }
                                    return isOkay;
                                }

                                @Override
                                protected void onPostExecute(Boolean isOkay) {
                                    if (!isOkay)
                                        showDemoModeAlert(activity, activity.getResources().getString(R.string.demo_mode_no_plugin), value.toString());

                                    if(isOkay) {
                                        SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
                                        SharedPreferences.Editor edit = preferences.edit();
                                        // Both keys are written together: getRootUrl reads
                                        // root_url, and getPluginsUrl returns plugin_url verbatim
                                        // and sets Utils.VERSION to 2 if it holds the v2 path.
                                        edit.putString(SettingsUtils.ROOT_URL, url);
                                        edit.putString(SettingsUtils.PLUGIN_URL, pluginUrl);
                                        edit.apply();
                                        Toast.makeText(BaseApplication.getInstance(), R.string.demo_mode_enabled, Toast.LENGTH_LONG).show();
                                        Utils.cleanCacheAndRestartApp(activity);
                                    }
                                }
                            }.execute();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateDialog uses the saved text only when it is non-empty.
        if(input != null)
            outState.putString("savedUrl", input.getText().toString());
    }

    private void showDemoModeAlert(final Activity activity, String message, final String lastUrl) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.demo_mode).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting lastUrl before re-showing this same fragment makes
                        // onCreateDialog prefill the rejected text.
                        ShakeSensorDialogFragment.this.lastUrl = lastUrl;
                        ShakeSensorDialogFragment.this.show(activity.getFragmentManager(), "ShakeSensorDialog");
                    }
                })
                .show();
    }
}
