/*
 * Feeds autocomplete suggestions of users to mention. The filter scans the full items list when
 * the typed text starts with "@", and publishResults swaps the matches into suggestions. getCount,
 * getItem and getView all read suggestions, not the list handed to the constructor. When a
 * suggestion is picked, convertResultToString supplies the user's username as the completion text.
 * performFiltering runs on the Filter's worker thread, while publishResults runs back on the UI
 * thread.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.model.MentionUser;
import com.velderex.mobile.utils.CircleTransform;

import java.util.ArrayList;
import java.util.Iterator;

public class AutoCompleteAdapter extends ArrayAdapter<MentionUser> {
    private Context context;
    /**
     * items is the full candidate list, kept by reference. suggestions is what the adapter shows;
     * it starts empty, so the count is 0 until a filter publishes matches.
     */
    private ArrayList<MentionUser> items, suggestions;
    private int viewResourceId;
    private final String TAG = "MentioUserAdapter";

    private final Object lock = new Object();

    public AutoCompleteAdapter(Context context, int viewResourceId, ArrayList<MentionUser> items) {
        super(context, viewResourceId, items);
        this.context = context;
        this.items = items;
        this.suggestions = new ArrayList<>();
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(viewResourceId, null);
        }

        // Positions index the current suggestions, not the full items list.
        MentionUser menUser = suggestions.get(position);
        if (menUser != null) {
            TextView name = (TextView) convertView.findViewById(R.id.tvName);
            TextView username = (TextView) convertView.findViewById(R.id.tvUsername);
            ImageView image = (ImageView) convertView.findViewById(R.id.imgAvatar);

            // Only the tvName lookup is checked. When it is found, the row also fills username and
            // avatar, with the picture loaded through Glide and passed through CircleTransform.
            if (name != null) {
                name.setText(menUser.getName());
                username.setText(menUser.getUsername());
                Glide.with(context).load(menUser.getPict()).transform(new CircleTransform(context)).into(image);
                new StringBuilder().append("crow : ").append(menUser.getUsername());
            }
        }
        return convertView;
    }

    @Override
    public MentionUser getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            // The text put into the field is the username, not the display name.
            return ((MentionUser)(resultValue)).getUsername();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            new StringBuilder("performFiltering:").append(constraint).append(", itemsall:").append(items.size()).append(", constraint:").append(constraint);
            FilterResults filterResults = new FilterResults();
            ArrayList<MentionUser> mentionUserList = new ArrayList<MentionUser>();

            // Only "@" followed by at least one character triggers suggestions
            if (constraint != null && constraint.toString().startsWith("@") && constraint.length() > 1) {
                // Example: typing "@Jo" gives usernameLowerCase "@jo" (the "@" is kept) and name
                // "jo" (the "@" is dropped). So a username must itself start with "@jo" to match,
                // while a display name only needs to start with "jo". Only the username form is
                // trimmed.
                String usernameLowerCase = constraint.toString().trim().toLowerCase();
                String name = constraint.toString().substring(1).toLowerCase();
                Iterator<MentionUser> mentionUserIterator = items.iterator();
                while (mentionUserIterator.hasNext()) {
                    MentionUser mentionUser = mentionUserIterator.next();
                    new StringBuilder().append("mentionUser:").append(mentionUser.getUsername()).append(", name:").append(mentionUser.getName());
                    // The two tests are joined with OR, so a user matching both is still added
                    // only once. Order follows items.
                    if(mentionUser.getUsername().toLowerCase().startsWith(usernameLowerCase)||mentionUser.getName().toLowerCase().startsWith(name)){
                        new StringBuilder().append("added:").append(mentionUser.getUsername()).append(", name:").append(mentionUser.getName());
                        mentionUserList.add(mentionUser);
                    }
                }
            }
            filterResults.values = mentionUserList;
            filterResults.count = mentionUserList.size();
            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With zero matches, suggestions keeps its previous contents and the adapter is
            // invalidated. Otherwise the new list replaces suggestions and the rows are refreshed.
            if (results.count == 0)
                notifyDataSetInvalidated();
            else {
                // The cast holds because performFiltering always stores an ArrayList of
                // MentionUser in values.
                suggestions = (ArrayList<MentionUser>) results.values;
                notifyDataSetChanged();
            }
        }
    };
}
