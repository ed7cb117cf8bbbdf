/*
 * Supplies the pages of a group detail pager from a list of GroupDetailContent entries, with one
 * page per entry titled by its name. update replaces the entries and the page arguments (admin
 * flag, group id and new-feeds value), then refreshes the pager. getItem turns each entry's name
 * into a message, settings or web view fragment. instantiateItem remembers the message page so
 * that getMessageFragment can return it, and getImage builds a tab icon view with an unread dot.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.fragment.GroupDetailFragment;
import com.velderex.mobile.fragment.GroupDetailWebviewFragment;
import com.velderex.mobile.fragment.GroupMessageFragment;
import com.velderex.mobile.fragment.GroupMoreFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailPagerAdapter extends FragmentPagerAdapter {


    private GroupMessageFragment messageFragment;
    private List<GroupDetailContent> contents;
    private Context context;
    private String groupId;
    private boolean isAdmin;
    private GroupDetailFragment parentFragment;
    private FragmentManager fm;
    private String newFeeds;

    public GroupDetailPagerAdapter(FragmentManager fm, Context c, String groupid) {
        super(fm);
        this.fm = fm;
        this.context = c;
        this.groupId = groupid;
        contents = new ArrayList<>();
    }

    /**
     * Entries are copied into the adapter's own list, so later changes to updatedContents do not
     * affect the pages. The other arguments are read by getItem whenever it creates a page.
     */
    public void update(List<GroupDetailContent> updatedContents, boolean isAdmin, GroupDetailFragment parentFragment, String newFeeds, String mGroupId) {
        this.contents.clear();
        this.contents.addAll(updatedContents);
        this.isAdmin = isAdmin;
        this.parentFragment = parentFragment;
        this.newFeeds = newFeeds;
        this.groupId = mGroupId;
        notifyDataSetChanged();

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every current page as removed after
        // notifyDataSetChanged, so each position goes through instantiateItem again after update.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Names match case-insensitively. Any name other than message or settings, including
        // feeds, gets a web view page built from the entry's URL and name.
        String name = contents.get(position).getName();
        if (name.equalsIgnoreCase("message")) {
            return GroupMessageFragment.newInstance(groupId);
        } else if (name.equalsIgnoreCase("settings")) {
            return GroupMoreFragment.newInstance(groupId);
        } else if (name.equalsIgnoreCase("feeds")) {
            return GroupDetailWebviewFragment.newInstance(contents.get(position).getUrl(), isAdmin, contents.get(position).getName(), groupId, newFeeds);


        }
        return GroupDetailWebviewFragment.newInstance(contents.get(position).getUrl(), isAdmin, contents.get(position).getName(), groupId, newFeeds);


    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a fragment the FragmentManager already holds or a new one from
        // getItem. A message-named position keeps the returned GroupMessageFragment for
        // getMessageFragment. Any exception during the check is ignored, so the fragment is still
        // returned.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        try {
            if ("message".equalsIgnoreCase(contents.get(position).getName()))
                if (fragment instanceof GroupMessageFragment) {
                    messageFragment = (GroupMessageFragment) fragment;
                }
        } catch (Exception e) {

        }
        return fragment;
    }

    /**
     * Returns null until a message page has been instantiated.
     */
    public GroupMessageFragment getMessageFragment() {

        return messageFragment;
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return contents.get(position).getName();
    }


    /**
     * Inflates a new view with no parent on each call. Unlike getItem, this compares names
     * case-sensitively. The dot shows only for an entry named exactly Feeds with newFeeds "1", or
     * exactly Message with newMessage "1"; otherwise it is hidden.
     */
    public View getImage(int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(2131493203, null, false);
        ImageView imageView = (ImageView) root.findViewById(2131296789);
        View dot = root.findViewById(2131297019);
        Glide.with(context).load(contents.get(position).getIcon()).into(imageView);
        if (contents.get(position).getName().equals("Feeds") && contents.get(position).getNewFeeds().equals("1")) {
            dot.setVisibility(View.VISIBLE);
        } else if (contents.get(position).getName().equals("Message") && contents.get(position).getNewMessage().equals("1")) {
            dot.setVisibility(View.VISIBLE);
        } else {
            dot.setVisibility(View.GONE);
        }

        return root;

    }


    /**
     * Value holder for one page. Its own newFeeds and newMessage flags drive the tab dot in
     * getImage.
     */
    public static class GroupDetailContent {
        private String name;
        private String icon;
        private String type;
        private String url;
        private String newFeeds;
        private String newMessage;

        public GroupDetailContent(String name, String icon, String type, String url, String newFeeds, String newMessage) {
            this.name = name;
            this.icon = icon;
            this.type = type;
            this.url = url;
            this.newFeeds = newFeeds;
            this.newMessage = newMessage;
        }

        public String getNewFeeds() {
            return newFeeds;
        }

        public String getNewMessage() {
            return newMessage;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getUrl() {
            return url;
        }


    }
}
