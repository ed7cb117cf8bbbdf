/*
 * Base fragment that runs UI actions (toasts, progress, alert and confirmation dialogs, the action
 * bar title) only while its host activity can still show them. Each helper first reads
 * getActivity(), then does nothing if it is null or is a DefaultActivity that reports itself
 * stopped. The confirmation helpers and setTitle also require isAdded() through
 * isActivityActive(). Hosts that are not DefaultActivity count as running whenever they are
 * present.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.activity.DefaultActivity;

public abstract class DefaultFragment extends Fragment {
    protected String userId;

    /**
     * True only when a host exists, the fragment is added to it, and a DefaultActivity host is not
     * stopped.
     */
    public boolean isActivityActive() {
        FragmentActivity act = getActivity();
        return act != null && (!(act instanceof DefaultActivity) || !((DefaultActivity) act).isActivityStopped()) && isAdded();
    }

    protected void showToast(String msg, int duration) {
        FragmentActivity act = getActivity();
        // A null message is ignored, and so is a stopped host.
        if (act == null || (act instanceof DefaultActivity && ((DefaultActivity) act).isActivityStopped()) || msg == null)
            return;

        Toast.makeText(act, msg, duration).show();
    }

    /**
     * Reuses the given dialog or creates one, so callers keep the returned reference and pass it
     * back to update or dismiss it; returns null when the host is gone or stopped.
     */
    protected ProgressDialog showProgressDialog(ProgressDialog progress, String msg) {
        FragmentActivity act = getActivity();
        if(act == null || (act instanceof DefaultActivity && ((DefaultActivity)act).isActivityStopped())) {
            return null;
        }

        if (progress == null) {
            progress = new ProgressDialog(getActivity());
        }
        progress.setMessage(msg);
        // An already visible dialog only gets its message replaced.
        if (!progress.isShowing())
            progress.show();
        return progress;
    }

    public void dismissProgressDialog(ProgressDialog progress) {
        FragmentActivity act = getActivity();
        // When the host is gone or stopped the dialog is left as it is.
        if (progress == null || act == null || (act instanceof DefaultActivity && ((DefaultActivity) act).isActivityStopped()))
            return;

        progress.dismiss();
    }

    protected void showAlertDialog(int title, int msg) {
        // Delegates with a taskId of -1.
        showAlertDialog(title, msg, -1);
    }

    protected void showAlertDialog(int title, String msg) {
        FragmentActivity act = getActivity();
        if (act != null && (!(act instanceof DefaultActivity) || !((DefaultActivity) act).isActivityStopped()))
            DialogFragmentAlert.newInstance(title, msg).show(getFragmentManager(), "alertDialog");
    }

    protected void showAlertDialog(int title, int msg, int taskId) {
        FragmentActivity act = getActivity();
        if (act != null && (!(act instanceof DefaultActivity) || !((DefaultActivity) act).isActivityStopped()))
            DialogFragmentAlert.newInstance(title, msg, taskId).
                show(getFragmentManager(), "alertDialog");
    }

    protected void showConfirmDialog(int title, int msg, int requestCode, int yesOption, int noOption, boolean isCancel) {
        if(!isActivityActive())
            return;

        // Resource ids are resolved only after the active check, because getString needs the
        // fragment attached.
        showConfirmDialog(getString(title), getString(msg), requestCode, yesOption, noOption, isCancel);
    }

    protected void showConfirmDialog(String title, String msg, int requestCode, int yesOption, int noOption, boolean isCancel) {
        if(!isActivityActive())
            return;

        DialogFragmentConfirmation confirm = DialogFragmentConfirmation.newInstance(title, msg, requestCode, yesOption, noOption);
        // Lets the dialog reach this fragment through getTargetFragment together with the request
        // code.
        confirm.setTargetFragment(this, requestCode);
        // Passing true keeps the dialog's default cancelability; only false changes it.
        if(!isCancel)
          confirm.setCancelable(isCancel);
        confirm.show(getFragmentManager(), "confirm");
    }

    protected void setTitle(String title) {
        if(isActivityActive() && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if(actionBar != null)
                actionBar.setTitle(title);
        }
    }

    protected void switchView(View preView, View view) {
        // Exceptions, such as a null view, are logged rather than thrown.
        try {
            preView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public String getFormattedString(int formatId, int valId) {
        try {
            // A valId of 0 means no argument, so the plain format string is returned; otherwise
            // the valId string fills it, e.g. "Hello %s" with "World" gives "Hello World". Any
            // exception, such as a missing resource, yields "".
            return (valId == 0) ? getString(formatId) : getString(formatId, getString(valId));
        } catch (Exception ex) {
        }
        return "";
    }
}
