/*
 * Invite screen for one group. It receives the group's id, name, icon URL and share URL as
 * fragment arguments, shows the icon as a circle above the name, and offers four share targets.
 * Each tap runs its share action and then logs one analytics event whose "Type" names the target
 * chosen.
 */
package com.velderex.mobile.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;

public class GroupInviteFragment extends DefaultFragment implements View.OnClickListener{

    private ImageView imgVeldeRex;
    private ImageView imgWA;
    private ImageView imgCopyLink, imgOthers, imgGroup;
    private String groupIcon, groupId, groupName, urlShare;
    private TextView txtGroupName;

    public GroupInviteFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of fragment GroupInviteFragment.
     */
    public static GroupInviteFragment newInstance(String groupId, String groupName, String groupIcon, String urlShare) {
        // The argument keys written here must match the keys onCreate reads back; any key left out
        // arrives as null.
        GroupInviteFragment fragment = new GroupInviteFragment();
        Bundle args = new Bundle();
        args.putString("groupId",groupId);
        args.putString("groupName",groupName);
        args.putString("groupIcon",groupIcon);
        args.putString("urlShare",urlShare);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null, so the name, the image and every share
        // action receive null.
        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
            groupName = getArguments().getString("groupName");
            groupIcon = getArguments().getString("groupIcon");
            urlShare = getArguments().getString("urlShare");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_invite, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        imgVeldeRex = (ImageView) view.findViewById(R.id.imgVeldeRex);
        imgWA = (ImageView) view.findViewById(R.id.imgWA);
        imgCopyLink = (ImageView) view.findViewById(R.id.imgCopyLink);
        imgOthers = (ImageView) view.findViewById(R.id.imgOthers);
        imgGroup = (ImageView) view.findViewById(R.id.imgGroup);
        txtGroupName = (TextView) view.findViewById(R.id.txtGroupName);
        // The layout's own toolbar becomes the action bar, which requires the host to be an
        // AppCompatActivity; the up arrow is enabled on it.
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.group_invite_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The group icon is loaded asynchronously and cropped to a circle by CircleTransform.
        Glide.with(getActivity())
                .load(groupIcon)
                .transform(new CircleTransform(getActivity()))
                .into(imgGroup);

        txtGroupName.setText(groupName);

        imgVeldeRex.setOnClickListener(this);
        imgWA.setOnClickListener(this);
        imgCopyLink.setOnClickListener(this);
        imgOthers.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackPage("Group Invite");
        AnalyticsUtils.tagScreen(getActivity(), "Group Invite");
    }

    @Override
    public void onClick(View v) {
        // The event name and group name are set before branching, so every share target reports
        // the same base fields plus its own Type.
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name","Group Invite");
        params.put("Name",groupName);

        if (v == imgVeldeRex){
            // This target hands the share URL to the host activity, which must be a
            // SingleFragmentToolbarActivity or the cast fails.
            params.put("Type","VeldeRex");
            ((SingleFragmentToolbarActivity) getActivity()).openGroupInviteVeldeRex(urlShare);
        }else if (v == imgWA){
            params.put("Type","Whatsapp");
            // The share is aimed at one specific package only when it is installed; otherwise a
            // toast is shown and no intent is sent, though the event is still logged.
            if (isAppInstalled("com.whatsapp")){
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.putExtra(Intent.EXTRA_TEXT,urlShare);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);
            }else{
                Toast.makeText(getActivity(),getString(R.string.toast_whatsapp_not_installed),Toast.LENGTH_SHORT).show();
            }
        }else if (v == imgCopyLink){
            params.put("Type","Copy Link");
            // The share URL is placed on the system clipboard as plain text and a toast confirms
            // the copy.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text",urlShare);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(),getString(R.string.toast_link_copied),Toast.LENGTH_SHORT).show();
        }else if(v == imgOthers){
            params.put("Type","Others");
            // Without a target package, a chooser lets the user pick any app that accepts plain
            // text.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, urlShare);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.group_invite_others)));
        }

        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
    }

    /**
     * Installation is tested by asking the package manager for the package, since getPackageInfo
     * throws NameNotFoundException when it is absent.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
