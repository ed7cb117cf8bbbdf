/*
 * Shows a small menu for one group member with an optional promote-or-demote item and an optional
 * kick item. The member's id, name and two flags come from the arguments; the flags decide which
 * items appear. A tap is forwarded to the target fragment through
 * GroupMemberAdapter.OnItemClickListener, and the dialog then closes.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GroupMemberAdapter;

public class GroupMemberDialogFragment extends DialogFragment implements
        View.OnClickListener {
    private TextView txtAction;
    private TextView txtKick;
    private long userId;
    private int action;
    private int canKick;
    private View divider;
    private String name;

    /**
     * action 0 hides the action item, 1 labels it for promote and -1 for demote; canKick 0 hides
     * kick.
     */
    public static GroupMemberDialogFragment newInstance(String name, long uid, int action, int canKick) {
        GroupMemberDialogFragment frag = new GroupMemberDialogFragment();
        Bundle args = new Bundle();
        args.putLong("userId", uid);
        args.putInt("action", action);
        args.putInt("canKick", canKick);
        args.putString("name", name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        name = getArguments().getString("name");
        userId = getArguments().getLong("userId");
        action = getArguments().getInt("action");
        canKick = getArguments().getInt("canKick");
        // Requesting no title must happen before the dialog's content is set, so it comes before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View fragmentView = inflater.inflate(2131493033, container, false);
        txtAction = (TextView) fragmentView.findViewById(R.id.txtAction);
        txtKick = (TextView) fragmentView.findViewById(R.id.txtKick);
        divider = fragmentView.findViewById(R.id.divider);

        txtAction.setOnClickListener(this);
        txtKick.setOnClickListener(this);

        if (action == 0) {
            txtAction.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        else if (action == 1) {
            txtAction.setText(2131755954);
        }
        else if (action == -1) {
            txtAction.setText(2131755423);
        }

        if (canKick == 0) {
            txtKick.setVisibility(View.GONE);
            // The single divider hides when either item hides.
            divider.setVisibility(View.GONE);
        }
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // Without a target fragment that implements the listener, a tap only dismisses.
        if (getTargetFragment() instanceof GroupMemberAdapter.OnItemClickListener) {
            GroupMemberAdapter.OnItemClickListener listener = (GroupMemberAdapter.OnItemClickListener) getTargetFragment();

            if (v == txtKick) {
                listener.onKicked(userId, name);
            }
            else if (v == txtAction && action == 1) {
                listener.onPromoted(userId, name);
            }
            else if (v == txtAction && action == -1) {
                listener.onDemoted(userId, name);
            }
        }
        // Every tap dismisses, whichever item was pressed.
        dismiss();
    }
}
