/*
 * Shows a location-access prompt with one button. Pressing the button dismisses the dialog and
 * calls allowLocation on the callback held in a field. show(FragmentManager) returns early when
 * the fragment is already added or the host DefaultActivity is stopped. Otherwise it shows the
 * dialog under the tag "location" and logs any exception from that call to Crashlytics.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.utils.SafeCommitDialogFragment;

public class DialogPermissionLocation extends SafeCommitDialogFragment implements View.OnClickListener {

    private Button button;
    public final String TAG = "location";
    /**
     * The callback is not saved in the arguments, so it is null after re-creation by the
     * framework, and then the button only dismisses.
     */
    private PermissionDialogCallback callback;

    public static DialogPermissionLocation newInstance(PermissionDialogCallback callback) {
        DialogPermissionLocation dialog = new DialogPermissionLocation();
        dialog.setCallback(callback);

        return dialog;
    }

    public void setCallback(PermissionDialogCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.velderex.mobile.R.layout.allow_access_location, container);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // R here is the imported com.facebook.login.R, while the layout is inflated from the app's
        // own R.
        button = (Button) view.findViewById(R.id.button);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == button) {
            // A failing dismiss is logged, and the callback is still invoked.
            try {
                dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            if (callback != null) {
                callback.allowLocation();
            }
        }
    }

    public void show(FragmentManager fragmentManager) {
        // Unlike DialogPermissionCamera, only the show call is wrapped in try; exceptions from
        // these checks and the logging propagate to the caller.
        if (isAdded())
            return;

        FragmentActivity activity = this.getActivity();

        Crashlytics.log(Log.INFO, "dialog_activity_name", String.valueOf(activity));

        if (activity instanceof DefaultActivity) {
            if (((DefaultActivity) activity).isActivityStopped())
                return;
        }

        try {
            show(fragmentManager, TAG);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }
}
