/*
 * Shows a one-button dialog that, when tapped, dismisses itself and calls allowStorage() on the
 * PermissionDialogCallback set through newInstance or setCallback. show(FragmentManager) skips
 * showing when this instance is already added or its host DefaultActivity is stopped. Unlike the
 * record-audio dialog, only the show call itself is inside the try block.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.utils.SafeCommitDialogFragment;

public class DialogPermissionStorage extends SafeCommitDialogFragment implements View.OnClickListener {

	/**
	 * Fragment tag passed to show(fragmentManager, TAG).
	 */
	public final String TAG = "storage";

	private Button button;

	private PermissionDialogCallback callback;

	public static DialogPermissionStorage newInstance(PermissionDialogCallback callback) {
		DialogPermissionStorage fragment = new DialogPermissionStorage();
		fragment.setCallback(callback);
		return fragment;
	}

	public void setCallback(PermissionDialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_permission_storage, container);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		button = (Button) view.findViewById(R.id.button);

		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Clicks from views other than the button are ignored. The callback runs even if dismiss
		// threw.
		if (view == button) {
			try {
				dismiss();
			} catch(Exception e) {
				Crashlytics.logException(e);
			}
			if (callback != null)
				callback.allowStorage();
		}
	}

	public void show(FragmentManager fragmentManager) {
		// This guard sits outside the try block, so an exception thrown here or in the
		// stopped-activity check reaches the caller.
		if (isAdded())
			return;

		FragmentActivity activity = getActivity();
		Crashlytics.log(Log.INFO, "dialog_activity_name", String.valueOf(activity));
		if (activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())
			return;

		try {
			// Only a failure of the actual show is caught and sent to Crashlytics.
			show(fragmentManager, TAG);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

}
