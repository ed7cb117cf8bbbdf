/*
 * Shows a two-button confirmation dialog built from a title, a message and a confirmation id held
 * in the arguments, with optional string resource ids for the button labels. Each button dismisses
 * the dialog and then reports the confirmation id through ConfirmListener. It tries the target
 * fragment first and falls back to the host activity, which is the reverse of the order
 * DialogFragmentAlert uses. A listener that handles several confirmations tells them apart by this
 * id.
 */
package com.velderex.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.velderex.mobile.R;
import com.velderex.mobile.utils.SafeCommitDialogFragment;

public class DialogFragmentConfirmation extends SafeCommitDialogFragment {

    /**
     * confPos and confNeg are string resource ids for the positive and negative labels; passing -1
     * for either keeps the default label for that button.
     */
    public static DialogFragmentConfirmation newInstance(String title, String message, int confirmationId, int confPos, int confNeg) {
        DialogFragmentConfirmation dialogFragmentConfirmation = new DialogFragmentConfirmation();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("confId", confirmationId);
        args.putInt("conf_pos", confPos);
        args.putInt("conf_neg", confNeg);
        dialogFragmentConfirmation.setArguments(args);

        return dialogFragmentConfirmation;
    }

    public static DialogFragmentConfirmation newInstance(String title, String message, int confirmationId) {
        DialogFragmentConfirmation dialogFragmentConfirmation = new DialogFragmentConfirmation();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("confId", confirmationId);
        // -1 marks "no custom label"; onCreateDialog replaces it with R.string.button_yes or
        // R.string.button_no.
        args.putInt("conf_pos", -1);
        args.putInt("conf_neg", -1);
        dialogFragmentConfirmation.setArguments(args);

        return dialogFragmentConfirmation;
    }

    /**
     * Both callbacks receive the confirmationId given to newInstance, whichever host implements
     * this interface.
     */
    public interface ConfirmListener {
        void onConfirmedClicked(int confirmationId);

        void onNotConfirmedClicked(int confirmationId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        final int confirmationId = getArguments().getInt("confId");
        // The default -1 also covers arguments that lack these keys. Example: conf_pos of -1
        // becomes R.string.button_yes, while any other value is used as the label resource
        // unchanged.
        int positiveId = getArguments().getInt("conf_pos", -1);
        int negativeId = getArguments().getInt("conf_neg", -1);

        if (positiveId == -1) {
            positiveId = R.string.button_yes;
        }

        if (negativeId == -1) {
            negativeId = R.string.button_no;
        }

        AlertDialog.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else
        {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog is dismissed before the listener is notified. If neither the target fragment
        // nor the activity implements ConfirmListener, the click only closes the dialog.
        builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener) getTargetFragment()).onConfirmedClicked(confirmationId);
                } else if (getActivity() instanceof ConfirmListener) {
                    ((ConfirmListener) getActivity()).onConfirmedClicked(confirmationId);
                }
            }
        });

        builder.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener) getTargetFragment()).onNotConfirmedClicked(confirmationId);
                } else if (getActivity() instanceof ConfirmListener) {
                    ((ConfirmListener) getActivity()).onNotConfirmedClicked(confirmationId);
                }
            }
        });

        return builder.create();
    }
}
