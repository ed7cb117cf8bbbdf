/*
 * Shows the option menu for one post and hands the chosen option to the fragment given through
 * setFragment. newInstance packs the post details into the arguments, and onCreateView reads them
 * back. It then compares the post owner with the user of the full or temporary session and hides
 * or shows each option together with its divider. Later checks in onCreateView override earlier
 * ones. The mute and commenting labels depend on their current values. onClick routes most options
 * to OptionFeedCallback, but join contest starts PictureEditorActivity directly.
 */
package com.velderex.mobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.callback.OptionFeedCallback;
import com.velderex.mobile.utils.Utils;

public class DialogFragmentOptionPost extends DialogFragment implements View.OnClickListener {

    /**
     * The visibility code treats these as pairs: repost with div1, report with div2, remove with
     * div3, setPopular with div4, joinContest with div5 and commenting with div6.
     */
    TextView repost, report, remove, joinContest, setPopular, mute, commenting;
    View div1, div2, div3, div4, div5, div6;
    String photoId, photoUrl, photoVideo, groupFeedId, allowComment;
    long userId;
    int isAllowRepost, isMute;
    boolean isFeedText, isAdmin;
    /**
     * This is set only through setFragment and is not stored in the arguments. While it is null,
     * the instanceof checks in onClick fail and every option except join contest does nothing.
     */
    private Fragment fragmentParent;
    String TAG = DialogFragmentOptionPost.class.getSimpleName();

    public DialogFragmentOptionPost() {

    }

    /**
     * userId is stored as an int, but photoid is stored as a String of the long; onClick parses it
     * back with Long.parseLong for join contest.
     */
    public static DialogFragmentOptionPost newInstance(String photoVideo, int userId, long photoid, int isAllowRepost, String photoUrl, boolean isFeedText, String groupFeedId, boolean isAdmin, int mute, String allowComment) {
        DialogFragmentOptionPost fragment = new DialogFragmentOptionPost();

        Bundle args = new Bundle();
        args.putInt("userId", userId);
        args.putString("photoId", String.valueOf(photoid));
        args.putInt("isAllow", isAllowRepost);
        args.putString("photoUrl", photoUrl);
        args.putString("photoVideo", photoVideo);
        args.putBoolean("isText", isFeedText);
        args.putString("groupFeedId", groupFeedId);
        args.putBoolean("isadmin", isAdmin);
        args.putInt("mute", mute);
        args.putString("allowComment", allowComment);
        fragment.setArguments(args);

        return fragment;
    }

    public void setFragment(Fragment fragment) {
        fragmentParent = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_feed_option, container, false);

        repost = (TextView) view.findViewById(R.id.tv_repost);
        report = (TextView) view.findViewById(R.id.tv_report);
        remove = (TextView) view.findViewById(R.id.tv_removed);
        setPopular = (TextView) view.findViewById(R.id.tv_setpopular);
        mute = (TextView) view.findViewById(R.id.tv_mute);
        div1 = view.findViewById(R.id.divider_1);
        joinContest = (TextView) view.findViewById(R.id.tv_jointacontest);
        commenting = (TextView) view.findViewById(R.id.tv_commenting);
        div4 = view.findViewById(R.id.divider_4);
        div2 = view.findViewById(R.id.divider_2);
        div3 = view.findViewById(R.id.divider_3);
        div5 = view.findViewById(R.id.divider_5);
        div6 = view.findViewById(R.id.divider_6);

        repost.setOnClickListener(this);
        report.setOnClickListener(this);
        remove.setOnClickListener(this);
        setPopular.setOnClickListener(this);
        joinContest.setOnClickListener(this);
        mute.setOnClickListener(this);
        commenting.setOnClickListener(this);

        // Every visibility decision below depends on these values, so they must be read first.
        userId = getArguments().getInt("userId");
        photoUrl = getArguments().getString("photoUrl");
        groupFeedId = getArguments().getString("groupFeedId");
        photoVideo = getArguments().getString("photoVideo");
        photoId = getArguments().getString("photoId");
        isAllowRepost = getArguments().getInt("isAllow");
        isFeedText = getArguments().getBoolean("isText");
        isAdmin = getArguments().getBoolean("isadmin");
        isMute = getArguments().getInt("mute");
        allowComment = getArguments().getString("allowComment");

        // Removes the dialog title bar. This works here because DialogFragment attaches this view
        // to the dialog only after onCreateView returns, and requestFeature fails once content has
        // been set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final VeldeRexApp veldeRexApp = VeldeRexApp.getInstance();
        // -1 stands for "no session of either kind". A full session takes precedence over a
        // temporary one.
        int userIdNow = -1;
        if (veldeRexApp.getSession() != null) {
            userIdNow = veldeRexApp.getSession().getUserid();
        } else if (veldeRexApp.getSessionTemp() != null) {
            userIdNow = veldeRexApp.getSessionTemp().getUserid();
        }

        // For the user's own post, report, repost and set popular are hidden. Join contest is also
        // hidden when the post is text-only or only a temporary session exists.
        if (userId == userIdNow) {
            report.setVisibility(View.GONE);
            repost.setVisibility(View.GONE);
            setPopular.setVisibility(View.GONE);
            div4.setVisibility(View.GONE);
            div2.setVisibility(View.GONE);

            if (isFeedText || veldeRexApp.getSession() == null) {
                joinContest.setVisibility(View.GONE);
                div5.setVisibility(View.GONE);
            }

            div6.setVisibility(View.VISIBLE);
            commenting.setVisibility(View.VISIBLE);
        } else {
            // For these four poster ids the inner check is always true, because this is the branch
            // where userId differs from userIdNow. Both branches therefore apply the same hiding:
            // repost stays only when isAllowRepost is 1, and remove, join contest and set popular
            // are hidden.
            if (userId == 9 || userId == 7 || userId == 10 || userId == 11) {
                if (userId != userIdNow) {
                    if (isAllowRepost != 1) {
                        repost.setVisibility(View.GONE);
                        div1.setVisibility(View.GONE);
                    }

                    remove.setVisibility(View.GONE);
                    div3.setVisibility(View.GONE);

                    joinContest.setVisibility(View.GONE);
                    div5.setVisibility(View.GONE);

                    setPopular.setVisibility(View.GONE);
                    div4.setVisibility(View.GONE);
                }
            } else {
                if (isAllowRepost != 1) {
                    repost.setVisibility(View.GONE);
                    div1.setVisibility(View.GONE);
                }

                remove.setVisibility(View.GONE);
                div3.setVisibility(View.GONE);

                joinContest.setVisibility(View.GONE);
                div5.setVisibility(View.GONE);

                setPopular.setVisibility(View.GONE);
                div4.setVisibility(View.GONE);
            }
        }

        // This runs after the ownership rules, so when Utils.isAdmin() holds, remove and set
        // popular come back even on another user's post.
        if (veldeRexApp.getSession() != null) {
            if (Utils.isAdmin()) {
                remove.setVisibility(View.VISIBLE);
                div3.setVisibility(View.VISIBLE);
                setPopular.setVisibility(View.VISIBLE);
                div4.setVisibility(View.VISIBLE);
            }
        }

        // Without a full session, report is hidden whatever the ownership branch decided.
        if (veldeRexApp.getSession() == null) {
            report.setVisibility(View.GONE);
            div2.setVisibility(View.GONE);
        }

        // The isAdmin flag from the caller restores only remove, not set popular.
        if (isAdmin) {
            remove.setVisibility(View.VISIBLE);
            div3.setVisibility(View.VISIBLE);
        }

        // A value of 0 selects the mute label and any other value the unmute label. onClick passes
        // isMute unchanged, so the callback decides the new state.
        if (isMute == 0) {
            mute.setText(getString(R.string.title_mute_aword));
        } else {
            mute.setText(getString(R.string.title_unmute_aword));
        }

        // allowComment must be non-null, or equals throws here. "0" selects title_turnoff_comment,
        // and anything else selects title_turnon_comment.
        if (allowComment.equals("0")) {
            commenting.setText(getString(R.string.title_turnoff_comment));
        } else {
            commenting.setText(getString(R.string.title_turnon_comment));
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Every option but join contest dismisses only when fragmentParent implements
        // OptionFeedCallback. Otherwise the click does nothing and the dialog stays open.
        if (view == repost) {
            if (fragmentParent instanceof OptionFeedCallback) {
                ((OptionFeedCallback) fragmentParent).onRepostClick(photoId);
                dismiss();
            }
        } else if (view == report) {
            if (fragmentParent instanceof OptionFeedCallback) {
                ((OptionFeedCallback) fragmentParent).onReportClick(photoId);
                dismiss();
            }
        } else if (view == remove) {
            if (fragmentParent instanceof OptionFeedCallback) {
                ((OptionFeedCallback) fragmentParent).onRemoveClick(photoId, isFeedText, groupFeedId, photoVideo);
                dismiss();
            }
        } else if (view == setPopular) {
            if (fragmentParent instanceof OptionFeedCallback) {
                ((OptionFeedCallback) fragmentParent).onSetPopular(photoId);
                dismiss();
            }
        } else if (view == joinContest) {
            // Join contest needs no callback and always dismisses. It requires photoId to parse as
            // a long, which holds for values built by newInstance.
            startActivity(new Intent(getActivity(), PictureEditorActivity.class).putExtra("type", 2).putExtra("photoid", Long.parseLong(photoId)).putExtra("photourl", photoUrl).putExtra("content", photoVideo));
            dismiss();
        } else if (view == mute) {
            if (fragmentParent instanceof OptionFeedCallback) {
                ((OptionFeedCallback) fragmentParent).turnNotification(photoId, isMute);
                dismiss();
            }
        } else if (view == commenting) {
            if (fragmentParent instanceof OptionFeedCallback) {
                ((OptionFeedCallback) fragmentParent).turnCommenting(photoId, allowComment);

                dismiss();
            }
        }
    }
}
