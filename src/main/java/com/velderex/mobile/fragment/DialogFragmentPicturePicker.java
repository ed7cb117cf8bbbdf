/*
 * Offers a choice between gallery and camera in an untitled dialog and reports the choice, or a
 * cancel, to an OnPictureSelectedListener. The listener is looked up when each event happens: the
 * host activity if it implements the interface, otherwise the target fragment. Touching outside
 * the dialog does not cancel it, so that gesture never reaches onCancelDialog.
 */
package com.velderex.mobile.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velderex.mobile.R;

public class DialogFragmentPicturePicker extends DialogFragment {

    public interface OnPictureSelectedListener {
        void onGallerySelected();

        void onCameraSelected();

        void onCancelDialog();
    }

    private LinearLayout btnGallery;
    private LinearLayout btnCamera;



    public static DialogFragmentPicturePicker newInstance() {
        DialogFragmentPicturePicker dialogFragmentPicturePicker = new DialogFragmentPicturePicker();
        // The style is set in the factory because setStyle takes effect only before the dialog is
        // created.
        dialogFragmentPicturePicker.setStyle(STYLE_NO_TITLE, 0);

        return dialogFragmentPicturePicker;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, which
        // is why it is checked.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }

        // When the fragment is shown as a dialog, container is null, so this two-argument inflate
        // does not attach the view.
        View view = inflater.inflate(R.layout.dialog_pictpicker, container);

        btnGallery = (LinearLayout) view.findViewById(R.id.btn_gallery);
        btnCamera = (LinearLayout) view.findViewById(R.id.btn_camera);

        btnGallery.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The dialog is dismissed before the listener is called. If neither the activity
                // nor the target fragment implements the interface, the click does nothing and the
                // dialog stays open.
                if (getActivity() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) getActivity()).onGallerySelected();
                } else if (getTargetFragment() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) getTargetFragment()).onGallerySelected();
                }
            }
        });

        btnCamera.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Log.v(DialogFragmentPicturePicker.class.getName(), "btnCamera onClick, " + getActivity() + ", " + getTargetFragment());
                if (getActivity() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) getActivity()).onCameraSelected();
                } else if (getTargetFragment() instanceof OnPictureSelectedListener) {
                    dismiss();
                    ((OnPictureSelectedListener) getTargetFragment()).onCameraSelected();
                }
            }
        });

        return view;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel runs for cancels such as the back key, but not for the dismiss() calls in the
        // click handlers, so a pick never also reports onCancelDialog.
        super.onCancel(dialog);

        // A cancel is reported to the activity first, otherwise to the target fragment.
        if (getActivity() instanceof OnPictureSelectedListener) {
            ((OnPictureSelectedListener) getActivity()).onCancelDialog();
        } else if (getTargetFragment() instanceof OnPictureSelectedListener) {
            ((OnPictureSelectedListener) getTargetFragment()).onCancelDialog();
        }
    }
}
