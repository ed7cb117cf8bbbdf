/*
 * Binds cursor rows of users into a CursorAdapter list. Each row has a circular avatar, a name, an
 * @username, a follow icon and up to three photo thumbnails sized so that three fit across the
 * screen. newView inflates a row and attaches a ViewHolder as its tag. bindView fills the holder's
 * views and copies the row's ids into it, so that later taps can open a profile screen, open a
 * photo screen or call the follow callback for that row. setFragment must receive a fragment
 * implementing FollowUserCallback before the follow icon is tapped.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;

public class FriendsAdapter extends CursorAdapter {

    private Context mContext;
    /**
     * Side length in pixels of each square photo thumbnail, fixed at construction.
     */
    private int photoSize;
    private Fragment mFragment;

    public FriendsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.mContext = context;

        // Three thumbnails and four 10dp gaps fill the display width. For example, a 1080px
        // display at 3x density gives 30px gaps, so each thumbnail is (1080 - 120) / 3 = 320px.
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, context.getResources().getDisplayMetrics()));
        photoSize = (VeldeRexApp.sDisplayWidth - (4 * margin)) / 3;
    }

    public void setFragment(Fragment fragment){
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context)
                .inflate(2131493103, parent, false);
        // The holder is stored as the tag so that bindView reuses its view lookups instead of
        // searching the view tree on each bind.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        Glide.with(mContext)
                .load(cursor.getString(cursor.getColumnIndex("avatar")))
                .transform(new BitmapTransformation[] {new CircleTransform(mContext)})
                .placeholder(2131231384)
                .into(holder.mAvatar);

        holder.mName.setText(cursor.getString(cursor.getColumnIndex("name")));

        String username = cursor.getString(cursor.getColumnIndex("username"));
        // The literal text null counts as a missing username, so a lone @ is never shown.
        if (username != null && !username.isEmpty() && !username.equals("null"))
            holder.mUsername.setText("@" + cursor.getString(cursor.getColumnIndex("username")));
        else
            holder.mUsername.setText("");

        // The follow icon's background is set on every bind, so recycled rows all show the same
        // icon.
        holder.mFollower.setBackgroundResource(2131230951);

        // Ids are stored as strings and parsed with Long.valueOf only when tapped. A non-numeric
        // value would throw NumberFormatException at that point.
        holder.userid = cursor.getString(cursor.getColumnIndex("userid"));

        holder.username = cursor.getString(cursor.getColumnIndex("username"));
        holder.name = cursor.getString(cursor.getColumnIndex("name"));

        int photoId1 = cursor.getInt(cursor.getColumnIndex("photoid1"));
        // A first photo id of 0 hides the whole thumbnail strip. Otherwise all three slots are
        // loaded from the photo1 to photo3 columns.
        if (photoId1 == 0){
            holder.mContainer.setVisibility(View.GONE);
        } else {
            holder.mContainer.setVisibility(View.VISIBLE);

            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndex("photo1")))
                    .into(holder.mPhoto1);
            // Photo ids are copied only while the strip is shown. A hidden strip can keep ids from
            // an earlier row, but its GONE thumbnails cannot be tapped.
            holder.photoid1 = cursor.getString(cursor.getColumnIndex("photoid1"));

            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndex("photo2")))
                    .into(holder.mPhoto2);
            holder.photoid2 = cursor.getString(cursor.getColumnIndex("photoid2"));

            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndex("photo3")))
                    .into(holder.mPhoto3);
            holder.photoid3 = cursor.getString(cursor.getColumnIndex("photoid3"));
        }
    }

    /**
     * A plain holder, one per row view and reached through the view tag. It is non-static so that
     * clicks can use the adapter's context, fragment and photoSize.
     */
    public class ViewHolder implements View.OnClickListener {

        ImageView mAvatar;
        TextView mName;
        TextView mUsername;
        ImageView mVerified;
        ImageView mFollower;
        RelativeLayout bg_rel;

        LinearLayout mContainer;
        ImageView mPhoto1;
        ImageView mPhoto2;
        ImageView mPhoto3;

        String userid;
        String username;
        String name;
        String photoid1;
        String photoid2;
        String photoid3;

        ViewHolder(View view) {
            mAvatar = (ImageView) view.findViewById(R.id.avatar);
            mName = (TextView) view.findViewById(R.id.name);
            mUsername = (TextView) view.findViewById(2131296783);
            mVerified = (ImageView) view.findViewById(R.id.verified_icon);
            mFollower = (ImageView) view.findViewById(R.id.icon_image_following);
            bg_rel = (RelativeLayout) view.findViewById(R.id.bg_follower);

            bg_rel.setOnClickListener(this);
            mFollower.setOnClickListener(this);

            mContainer = (LinearLayout) view.findViewById(R.id.container);
            mPhoto1 = (ImageView) view.findViewById(R.id.image_1);
            mPhoto2 = (ImageView) view.findViewById(R.id.image_2);
            mPhoto3 = (ImageView) view.findViewById(R.id.image_3);

            // Each thumbnail is made a photoSize square once, at creation. Recycled rows keep
            // these sizes.
            ViewGroup.LayoutParams params = mPhoto1.getLayoutParams();
            params.width = photoSize;
            params.height = photoSize;
            mPhoto1.setLayoutParams(params);

            params = mPhoto2.getLayoutParams();
            params.width = photoSize;
            params.height = photoSize;
            mPhoto2.setLayoutParams(params);

            params = mPhoto3.getLayoutParams();
            params.width = photoSize;
            params.height = photoSize;
            mPhoto3.setLayoutParams(params);

            mPhoto1.setOnClickListener(this);
            mPhoto2.setOnClickListener(this);
            mPhoto3.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the tapped view's id. Each of the five views registered above maps to
            // one case.
            switch (v.getId()){
                case R.id.bg_follower:
                    // Tapping the row background opens the user's profile, passing the uri built
                    // from the id along with the username and name.
                    Uri profileUri = User.buildUri(Long.valueOf(userid));

                    Intent profileIntent = new Intent(mContext, SingleFragmentToolbarActivity.class);
                    profileIntent.putExtra("uri", profileUri);
                    profileIntent.putExtra("username", username);
                    profileIntent.putExtra("name", name);
                    mContext.startActivity(profileIntent);
                    break;
                // The follow icon delegates to the fragment given to setFragment. That fragment
                // must implement FollowUserCallback, or the cast throws.
                case R.id.icon_image_following:
                    ((FollowUserCallback) mFragment).onButtonFollowClicked("0", userid, "0");
                    break;
                case R.id.image_1:
                    // Each thumbnail opens the media screen for this uploader and photo. The three
                    // cases differ only in which stored photo id they pass.
                    Intent photo1Intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid1));
                    mContext.startActivity(photo1Intent);
                    break;

                case R.id.image_2:
                    Intent photo2Intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid2));
                    mContext.startActivity(photo2Intent);
                    break;
                case R.id.image_3:
                    Intent photo3Intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid3));
                    mContext.startActivity(photo3Intent);
                    break;
            }

        }
    }
}
