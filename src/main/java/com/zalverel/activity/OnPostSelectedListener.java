/*
 * Callback for a tapped list position, returning whether it handled the tap.
 */
package com.zalverel.activity;

public interface OnPostSelectedListener {
    boolean onPostSelected(int position);
}
