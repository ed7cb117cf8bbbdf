/*
 * Shows user search results as list rows in one of two modes chosen by flag. With flag 1 a row
 * shows avatar, name, handle and up to three photo thumbnails; with any other value it hides the
 * thumbnails and shows a verified badge and a follow icon. The follow icon comes from the row's
 * follow and request columns. onBindViewHolder copies cursor columns into the ViewHolder's fields,
 * and the holder's click handler reads them back. It stamps the clicked user in the SearchUser
 * provider, then opens a profile or a photo, or passes the follow action to the fragment.
 */
package com.velderex.mobile.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.SearchUser;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;

/**
 * VH is used only for the unchecked casts in onCreateViewHolder; binding works on the base
 * RecyclerView.ViewHolder type.
 */
public class SearchUserAdapter <VH extends RecyclerView.ViewHolder>extends CursorRecyclerAdapter {

    private final String LOG_TAG = SearchUserAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Side length in pixels of each square thumbnail; it is set in the constructor before any
     * ViewHolder reads it.
     */
    private int photoSize;
    /**
     * 1 selects the photo-strip mode in onBindViewHolder; every other value selects the badge and
     * follow-state mode.
     */
    private int flag = 0;
    /**
     * Receives follow clicks; it must implement FollowUserCallback or the cast in onClick throws
     * ClassCastException.
     */
    private Fragment mFragment;

    public SearchUserAdapter(Context context, Cursor dataset, Fragment fragment, int flag){
        super(context,dataset);
        mContext = context;
        mFragment = fragment;
        this.flag = flag;

        // Converts 8dp to pixels for the current screen density; on a density-3 screen this is
        // 24px.
        final int margins = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8.0F, context.getResources().getDisplayMetrics()));
        // Three thumbnails share the screen width minus one margin on each side: with a 1080px
        // width and 24px margins, (1080 - 48) / 3 = 344px each. Integer division drops any
        // remainder.
        photoSize = (VeldeRexApp.sDisplayWidth - margins * 2) / 3;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // 333 is the view type of a regular item row
        if(viewType == 333) {
            // Only this view type gets this adapter's ViewHolder; the parent supplies layout
            // params, but the view is not attached (attachToRoot is false).
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493103, parent, false);
            return (VH) new ViewHolder(v);
        }
        // Other view types come from the base adapter and are skipped by the instanceof check in
        // onBindViewHolder.
        return (VH) super.onCreateViewHolder(parent,viewType);
    }

    /**
     * Rows already on screen keep their old mode until they are bound again; this method does not
     * refresh them.
     */
    public void setFlag(int flag){
        this.flag = flag;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Holders of other view types are left untouched.
        if(holder instanceof SearchUserAdapter.ViewHolder) {
            ViewHolder mHolder = (ViewHolder) holder;
            // The cursor is already on this row; getColumnIndex returns -1 for a column the query
            // lacks, and the read that follows then fails.
            mHolder.id = cursor.getString(cursor.getColumnIndex("_id"));

            if(flag == 1) {
                // The avatar is cropped to a circle, with a placeholder shown while it loads.
                Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("avatar")))
                        .transform(new CircleTransform(mContext))
                        .placeholder(2131231384)
                        .into(mHolder.mAvatar);

                mHolder.name = cursor.getString(cursor.getColumnIndex("name"));
                mHolder.mName.setText(mHolder.name);
                String username = cursor.getString(cursor.getColumnIndex("username"));
                // Null, empty and the literal text "null" all give an empty handle; otherwise
                // "alice" becomes "@alice". The holder keeps the prefixed form, which the profile
                // intent carries later.
                username = (username != null && !username.isEmpty() && !username.equals("null")) ? "@"+username : "";
                mHolder.mUsername.setText(username);
                mHolder.username = username;
                // This mode does not read is_follower, so the row shows the not-following icon and
                // following is fixed at "0" for the follow callback.
                mHolder.mFollower.setImageResource(2131230951);
                mHolder.userid = cursor.getString(cursor.getColumnIndex("userid"));
                mHolder.following = "0";
                // Visibility is set here because a recycled holder may have been hidden by the
                // other mode.
                mHolder.mContainer.setVisibility(View.VISIBLE);

                String photo1 = cursor.getString(cursor.getColumnIndex("photo1"));
                // A thumbnail is hidden when its URL is null or empty, so only existing photos can
                // be clicked.
                if(photo1 != null && !photo1.isEmpty()) {
                    mHolder.mPhoto1.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(photo1)
                            .into(mHolder.mPhoto1);
                } else {
                    mHolder.mPhoto1.setVisibility(View.GONE);
                }
                // The id is stored even when its thumbnail is hidden; onClick parses it to a long
                // only when that thumbnail is clicked.
                mHolder.photoid1 = cursor.getString(cursor.getColumnIndex("photoid1"));

                String photo2 = cursor.getString(cursor.getColumnIndex("photo2"));
                if(photo2 != null && !photo2.isEmpty()) {
                    mHolder.mPhoto2.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(photo2)
                            .into(mHolder.mPhoto2);
                }else {
                    mHolder.mPhoto2.setVisibility(View.GONE);
                }
                mHolder.photoid2 = cursor.getString(cursor.getColumnIndex("photoid2"));

                String photo3 = cursor.getString(cursor.getColumnIndex("photo3"));
                if(photo3 != null && !photo3.isEmpty()) {
                    mHolder.mPhoto3.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(photo3)
                            .into(mHolder.mPhoto3);
                }else {
                    mHolder.mPhoto3.setVisibility(View.GONE);
                }
                mHolder.photoid3 = cursor.getString(cursor.getColumnIndex("photoid3"));

                // The follow click handler needs both status values: it skips pending requests and
                // passes the private status on.
                mHolder.statusRequest = cursor.getString(cursor.getColumnIndex("status_request"));
                mHolder.statusPrivate = cursor.getString(cursor.getColumnIndex("private_status"));
            } else {
                // Thumbnails belong only to flag 1 mode; hiding the container keeps a recycled
                // holder's old images out of view.
                mHolder.mContainer.setVisibility(View.GONE);

                Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("avatar")))
                        .transform(new CircleTransform(mContext))
                        .placeholder(2131231384)
                        .into(mHolder.mAvatar);

                mHolder.name = cursor.getString(cursor.getColumnIndex("name"));
                // Names longer than 23 characters are cut to their first 20 plus "...", giving 23
                // characters. A 30-character name shows as 20 letters and the ellipsis; names of
                // 21 to 23 characters stay whole.
                if(mHolder.name.length() > 23) {
                    mHolder.name = mHolder.name.substring(0, 20) + "...";
                }

                // Same handle rule as the other mode.
                String username = cursor.getString(cursor.getColumnIndex("username"));
                mHolder.username = (username != null && !username.isEmpty() && !username.equals("null")) ? "@"+username : "";
                mHolder.mUsername.setText(mHolder.username);

                mHolder.userid = cursor.getString(cursor.getColumnIndex("userid"));


                // Only the text "1", in any letter case, marks a verified user; any other value
                // falls through to the plain name.
                String verified = cursor.getString(cursor.getColumnIndex("verified"));
                if(verified.equalsIgnoreCase("1")){
                    SpannableStringBuilder builder = new SpannableStringBuilder(mHolder.name + "   "); // make a space for the image

                    Drawable d = context.getResources().getDrawable(2131231612);
                    // ImageSpan draws the drawable inside its bounds, so without bounds set to its
                    // intrinsic size the badge would have zero size.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    // The span covers the last two of the three appended spaces. For "Ann" (length
                    // 6) it covers indexes 4 to 6. The image replaces those two spaces, and the
                    // first space separates it from the name.
                    builder.setSpan(span, builder.length() - 2, builder.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // The SPANNABLE buffer type keeps the image span when the text is set.
                    mHolder.mName.setText(builder, TextView.BufferType.SPANNABLE);
                }else {
                    mHolder.mName.setText(mHolder.name);
                }

                // These values are stored in the holder so onClick sees this row's state, not the
                // state of the row the holder showed before.
                mHolder.following = cursor.getString(cursor.getColumnIndex("is_follower"));
                mHolder.userid = cursor.getString(cursor.getColumnIndex("userid"));
                mHolder.statusPrivate = cursor.getString(cursor.getColumnIndex("private_status"));
                mHolder.statusRequest = cursor.getString(cursor.getColumnIndex("status_request"));

                // Following wins over a pending request: with is_follower "1" the following icon
                // shows whatever status_request holds. The default icon shows only when neither is
                // "1".
                if(mHolder.following.equals("1")) {
                    mHolder.mFollower.setImageResource(2131230952);
                }else if(mHolder.statusRequest.equals("1")) {
                    mHolder.mFollower.setImageResource(2131230980);
                }else {
                    mHolder.mFollower.setImageResource(2131230951);
                }
            }
        }
    }

    /**
     * An inner class, so it reads photoSize, mContext and mFragment from the enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout bg_rel;
        TextView mName,mUsername;
        ImageView mAvatar,mFollower,mPhoto1,mPhoto2,mPhoto3;
        /**
         * Values copied from the bound cursor row; onClick uses them after the cursor has moved to
         * other rows.
         */
        String id,name,username,userid,following,statusPrivate,statusRequest, photoid1,photoid2,photoid3;
        LinearLayout mContainer;

        ViewHolder(View view){
            super(view);

            mAvatar = (ImageView)view.findViewById(R.id.img_avatar);
            mName = (TextView)view.findViewById(R.id.txt_name);
            mUsername = (TextView)view.findViewById(R.id.txt_username);
            mFollower = (ImageView)view.findViewById(R.id.img_user_follow);
            bg_rel = (RelativeLayout) view.findViewById(R.id.bg_rel);
            // The row background, follow icon and three thumbnails all route to this holder's
            // onClick, which tells them apart by view id.
            bg_rel.setOnClickListener(this);
            mFollower.setOnClickListener(this);

            mContainer = (LinearLayout)view.findViewById(R.id.container);
            mPhoto1 = (ImageView)view.findViewById(R.id.img_photo1);
            mPhoto2 = (ImageView)view.findViewById(R.id.img_photo2);
            mPhoto3 = (ImageView)view.findViewById(R.id.img_photo3);

            mPhoto1.setOnClickListener(this);
            mPhoto2.setOnClickListener(this);
            mPhoto3.setOnClickListener(this);

            // Each thumbnail is forced to a photoSize square; setting the edited params back makes
            // the view lay out again.
            ViewGroup.LayoutParams params = mPhoto1.getLayoutParams();
            params.width = photoSize;
            params.height = photoSize;
            mPhoto1.setLayoutParams(params);

            ViewGroup.LayoutParams params2 = mPhoto2.getLayoutParams();
            params2.width = photoSize;
            params2.height = photoSize;
            mPhoto2.setLayoutParams(params2);

            ViewGroup.LayoutParams params3 = mPhoto3.getLayoutParams();
            params3.width = photoSize;
            params3.height = photoSize;
            mPhoto3.setLayoutParams(params3);
        }

        @Override
        public void onClick(View v) {

            //-------- update timeStamp for sorting ------------
            ContentValues values = new ContentValues();
            // Every click on any target in the row, the follow icon included, marks this user as
            // clicked and stamps the current time in milliseconds before the switch runs.
            values.put("isclicked","true");
            values.put("timestamp", System.currentTimeMillis());
            // Every SearchUser row whose userid matches gets the update.
            VeldeRexApp.getInstance().getContentResolver().update(SearchUser.CONTENT_URI,values,"userid=" + userid,null);
            //--------------------------------------------------

            switch (v.getId()) {
                case R.id.bg_rel:
                    // The profile opens from a User URI built from the numeric userid, which must
                    // parse as a long. The name and the "@"-prefixed handle travel as extras.
                    Uri uri = User.buildUri(Long.valueOf(userid));
                    Intent i = new Intent(mContext, SingleFragmentToolbarActivity.class);
                    i.putExtra("uri",uri);
                    i.putExtra("username",username);
                    i.putExtra("name", name);
                    mContext.startActivity(i);
                    break;
                case R.id.img_user_follow:
                    // While a follow request is pending (status_request "1") the click does
                    // nothing. Otherwise the fragment gets the current follow state, the user id
                    // and the private status.
                    if(!statusRequest.equals("1")) ((FollowUserCallback)mFragment).onButtonFollowClicked(following,userid,statusPrivate);
                    break;
                case R.id.img_photo1:
                    // Each thumbnail opens the media view for this uploader, with photoid naming
                    // the clicked photo. Both ids go through Long.valueOf and must be numeric.
                    Intent photo1Intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid1));
                    mContext.startActivity(photo1Intent);
                    break;
                case R.id.img_photo2:
                    Intent photo2Intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid2));
                    mContext.startActivity(photo2Intent);
                    break;
                case R.id.img_photo3:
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
