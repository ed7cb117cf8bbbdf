/*
 * Builds a one-button alert whose title and message come from the fragment arguments; the message
 * is either a literal string or a string resource id. Pressing OK forwards the stored taskId to
 * the host activity if it implements DialogInterface.OnClickListener, otherwise to the target
 * fragment if that does, and then dismisses the dialog.
 */
package com.velderex.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.velderex.mobile.utils.SafeCommitDialogFragment;

public class DialogFragmentAlert extends SafeCommitDialogFragment {

    /**
     * The string-message variant fixes taskId at -1, so a listener receives -1 as its which
     * argument.
     */
    public static DialogFragmentAlert newInstance(int titleRes, String message) {
        DialogFragmentAlert dialogFragmentAlert = new DialogFragmentAlert();

        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putString("str_msg", message);
        args.putInt("taskId", -1);
        dialogFragmentAlert.setArguments(args);

        return dialogFragmentAlert;
    }

    public static DialogFragmentAlert newInstance(int titleRes, int aMessage, int taskId) {
        DialogFragmentAlert dialogFragmentAlert = new DialogFragmentAlert();

        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", aMessage);
        args.putInt("taskId", taskId);
        dialogFragmentAlert.setArguments(args);

        return dialogFragmentAlert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else
        {
            builder = new AlertDialog.Builder(getActivity());
        }

        // The value is final so the OK listener can capture it.
        final int taskId = getArguments().getInt("taskId");

        builder.setTitle(getArguments().getInt("title"));

        // Only the string factory writes "str_msg", so a null here means the message resource id
        // from the other factory is used.
        String strMsg = getArguments().getString("str_msg");

        if (strMsg == null)
            builder.setMessage(getArguments().getInt("message"));
        else
            builder.setMessage(strMsg);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // taskId is passed in place of the button's which value. The activity takes
                // precedence over the target fragment, and if neither is a listener the dialog
                // still closes.
                if (getActivity() instanceof DialogInterface.OnClickListener) {
                    ((DialogInterface.OnClickListener) getActivity()).onClick(dialog, taskId);
                } else if (getTargetFragment() instanceof DialogInterface.OnClickListener) {
                    ((DialogInterface.OnClickListener) getTargetFragment()).onClick(dialog, taskId);
                }

                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
