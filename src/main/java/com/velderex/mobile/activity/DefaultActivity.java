/*
 * Tracks the lifecycle in two flags and gates every toast and dialog helper on the stopped flag,
 * so subclasses can call them from callbacks that arrive after the screen has gone to the
 * background, such as DetailMessageActivity's network handlers.
 */
package com.velderex.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.velderex.mobile.fragment.DialogFragmentAlert;
import com.velderex.mobile.fragment.DialogFragmentConfirmation;

/**
 * Base activity: knows whether it is active (resumed) or stopped (its state saved), and shows
 * toasts, progress, alert and confirmation dialogs only while it is not stopped.
 */
public class DefaultActivity extends AppCompatActivity {

    private boolean activityStopped;
    /**
     * True from onResume to onPause.
     */
    protected boolean isActivityActive;
    protected ProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on both start and resume, so a screen that saved its state and came back without
        // stopping can show dialogs again.
        activityStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityStopped = false;
        isActivityActive = true;
    }

    @Override
    protected void onPause() {
        isActivityActive = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before the state is saved because showing a DialogFragment commits a fragment
        // transaction, and a commit after onSaveInstanceState throws IllegalStateException.
        activityStopped = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        activityStopped = true;
        super.onStop();
    }

    public boolean isActivityStopped() {
        return activityStopped;
    }

    public void showToast(String msg, int duration) {
        // A null message is dropped instead of being passed to Toast.
        if (!activityStopped && msg != null)
            Toast.makeText(this, msg, duration).show();
    }

    protected void showProgressDialog(ProgressDialog progress) {
        // The isShowing checks make repeated calls harmless: a dialog that is already up is not
        // shown twice, and dismissing one that is down is skipped.
        if (!activityStopped && progress != null && !progress.isShowing())
            progress.show();
    }

    protected void dismissProgressDialog(ProgressDialog progress) {
        if (!activityStopped && progress != null && progress.isShowing())
            progress.dismiss();
    }

    protected void showAlertDialog(int title, int msg) {
        if (!activityStopped)
            DialogFragmentAlert.newInstance(title, msg, -1).show(getSupportFragmentManager(), "alertDialog");
    }

    protected void showAlertDialog(int title, String msg) {
        if (!activityStopped)
            DialogFragmentAlert.newInstance(title, msg).show(getSupportFragmentManager(), "alertDialog");
    }

    /**
     * The answer goes to the activity when it implements DialogFragmentConfirmation.ConfirmListener.
     */
    protected void showConfirmDialog(String title, String msg, int confirmationId, int yesOption, int noOption) {
        if (!activityStopped)
            DialogFragmentConfirmation.newInstance(title, msg, confirmationId, yesOption, noOption).show(getSupportFragmentManager(), "confirm");
    }
}
