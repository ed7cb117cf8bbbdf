/*
 * Shows suggested users from a cursor, one list row each: avatar, name, "@" handle, a follow
 * button and up to three photo previews. newView inflates a row and attaches a ViewHolder that
 * sets up the click handlers and sizes the previews. bindView then copies the current cursor row
 * into that holder, so the click handlers can work on the right user later. A follow click changes
 * the button, writes the new isfollow or status_request value to the content provider for that
 * userid, and updates the userIds list, which all holders share and getUserIds exposes.
 */
package com.velderex.mobile.adapter;

import android.content.ContentValues;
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
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.SuggestedUser;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUserAdapter extends CursorAdapter {

    private final String TAG =  SuggestedUserAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Stored so the ViewHolder constructor can read it; a value of 1 hides the photo previews in
     * every row.
     */
    private int flags;
    private Fragment mFragment;

    /**
     * One list for the whole adapter, shared by every holder. bindView adds an id when its row
     * reports isfollow "true", but never removes one. Follow and request clicks add the id, and
     * unfollow clicks remove it. Each add first checks contains, so an id appears at most once.
     */
    private List<String> userIds = new ArrayList<String>();

    /**
     * The context is kept for Glide loads, for starting activities and for the display metrics
     * used when the ViewHolder sizes the previews.
     */
    public SuggestedUserAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        this.flags = flags;
    }
    public void setFragment(Fragment fragment) {
        this.mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup viewGroup) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(2131493103,viewGroup,false);
        // A holder is built once for each inflated row and stored as the view's tag, so bindView
        // reuses its lookups when the row is recycled.
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor c) {
        // Every holder field is overwritten from the current cursor row, so a recycled row keeps
        // nothing from the user it showed before.
        final ViewHolder holder = (ViewHolder) view.getTag();

        String avatar = c.getString(c.getColumnIndex("avatar"));
        Glide.with(mContext).load(avatar)
                .transform(new CircleTransform(mContext))
                .placeholder(2131231384).into(holder.mAvatar);

        holder.name = c.getString(c.getColumnIndex("name"));
        holder.mName.setText(holder.name);

        String username = c.getString(c.getColumnIndex("username"));
        // The handle is shown with a leading "@"; for example, "jane" becomes "@jane".
        holder.mUsername.setText("@" + username);

        holder.userid = c.getString(c.getColumnIndex("userid"));
        holder.username = c.getString(c.getColumnIndex("username"));

        // If one of these three columns is missing, getColumnIndexOrThrow throws
        // IllegalArgumentException rather than returning -1. The values are then compared with
        // equals, so they must not be null.
        holder.isFollow = c.getString(c.getColumnIndexOrThrow("isfollow"));
        holder.statusPrivate = c.getString(c.getColumnIndexOrThrow("private_status"));
        holder.statusRequest = c.getString(c.getColumnIndexOrThrow("status_request"));


        // Button state goes by priority: following first, then a pending request, then the
        // default. For example, isfollow "false" with status_request "1" gets the requested
        // background.
        if(holder.isFollow.equals("true")) {
            holder.mFollower.setBackgroundResource(2131230952);
            if(!userIds.contains(holder.userid)) {
                userIds.add(holder.userid);
            }
        }
        else if(holder.statusRequest.equals("1")) {
            holder.mFollower.setBackgroundResource(2131230980);

        }
        else {
            holder.mFollower.setBackgroundResource(2131230951);
        }

        // Previews are hidden only when the account is private and not followed. A pending request
        // alone still keeps them hidden.
        if(holder.statusPrivate.equals("1") && holder.isFollow.equals("false")) {
            holder.containerPhotos.setVisibility(View.GONE);
            holder.privateIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.containerPhotos.setVisibility(View.VISIBLE);
            holder.privateIcon.setVisibility(View.GONE);
        }

        // Each preview slot reads a URL and an id from paired columns. The id is kept for onClick,
        // which ignores a tap when the id is null or empty.
        String photo1 = c.getString(c.getColumnIndex("photo1"));
        Glide.with(mContext).load(photo1).into(holder.mPhoto1);
        holder.photoid1 = c.getString(c.getColumnIndex("photoid1"));

        String photo2 = c.getString(c.getColumnIndex("photo2"));
        Glide.with(mContext).load(photo2).into(holder.mPhoto2);
        holder.photoid2 = c.getString(c.getColumnIndex("photoid2"));

        String photo3 = c.getString(c.getColumnIndex("photo3"));
        Glide.with(mContext).load(photo3).into(holder.mPhoto3);
        holder.photoid3 = c.getString(c.getColumnIndex("photoid3"));
    }

    /**
     * An inner class, so every holder reads the adapter's flags, mContext and shared userIds.
     */
    public class ViewHolder implements View.OnClickListener {
        ImageView mAvatar;
        TextView mName;
        TextView mUsername;
        ImageView mVerified;
        ImageView mFollower;
        LinearLayout mContainer;
        ImageView mPhoto1;
        ImageView mPhoto2;
        ImageView mPhoto3;
        View line;
        RelativeLayout bg_rel;
        ImageView privateIcon;
        LinearLayout containerPhotos;


        /**
         * bindView fills these row values. onClick reads them, and changes isFollow and
         * statusRequest itself, so the button toggles correctly without a rebind.
         */
        String userid;
        String name;
        String username;
        String isFollow;
        String photoid1;
        String photoid2;
        String photoid3;
        private String statusPrivate;
        private String statusRequest;

        ViewHolder(View view) {
            mAvatar = (ImageView) view.findViewById(R.id.avatar);
            mName = (TextView) view.findViewById(R.id.name);
            mUsername = (TextView) view.findViewById(R.id.username);
            mVerified = (ImageView) view.findViewById(R.id.verified);
            mFollower = (ImageView) view.findViewById(R.id.follower);
            bg_rel = (RelativeLayout)view.findViewById(R.id.bg_rel);
            privateIcon = (ImageView)view.findViewById(R.id.imageViewLock);
            containerPhotos = (LinearLayout)view.findViewById(R.id.container);
            line = view.findViewById(R.id.line);
            line.setVisibility(View.GONE);

            bg_rel.setOnClickListener(this);
            mFollower.setOnClickListener(this);

            // Looks up the same view id as containerPhotos.
            mContainer = (LinearLayout) view.findViewById(R.id.container);

            mPhoto1 = (ImageView) view.findViewById(R.id.photo1);
            mPhoto2 = (ImageView) view.findViewById(R.id.photo2);
            mPhoto3 = (ImageView) view.findViewById(R.id.photo3);

            mPhoto1.setOnClickListener(this);
            mPhoto2.setOnClickListener(this);
            mPhoto3.setOnClickListener(this);

            // flags of 1 hides the photo previews
            if(flags == 1) {
                mPhoto1.setVisibility(View.GONE);
                mPhoto2.setVisibility(View.GONE);
                mPhoto3.setVisibility(View.GONE);
            }

            /*********************** Resize views ****************************/
            float dp = 8.0F;
            // The 8dp gap is converted to pixels. Each preview is a third of the display width
            // after taking off two gaps. For example, sDisplayWidth 1080 at density 3 gives a
            // padding of 24 and a width of (1080 - 48) / 3 = 344.
            int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics()));
            int width = (VeldeRexApp.sDisplayWidth - (2 * padding)) / 3;

            ViewGroup.LayoutParams params1 = mPhoto1.getLayoutParams();
            // Width and height are set equal, so each preview is square.
            params1.width = width;
            params1.height = width;
            mPhoto1.setLayoutParams(params1);

            ViewGroup.LayoutParams params2 = mPhoto2.getLayoutParams();
            params2.width = width;
            params2.height = width;
            mPhoto2.setLayoutParams(params2);

            ViewGroup.LayoutParams params3 = mPhoto3.getLayoutParams();
            params3.width = width;
            params3.height = width;
            mPhoto3.setLayoutParams(params3);


        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id) {
                case R.id.follower:
                    ContentValues values = new ContentValues();
                    // If already following, the tap unfollows: it stores isfollow "false" and
                    // drops the id. If not following and the account is private, it marks a
                    // request as pending with status_request "1" and adds the id. Otherwise it
                    // follows: it stores isfollow "true" and adds the id.
                    if(isFollow.equals("true")) {
                        mFollower.setBackgroundResource(2131230951);
                        isFollow = "false";
                        if(userIds.contains(userid)) {
                            userIds.remove(userid);
                        }
                        values.put("isfollow",isFollow);
                    }
                    else if(statusPrivate.equals("1")) {
                        mFollower.setBackgroundResource(2131230980);
                        statusRequest = "1";
                        if(!userIds.contains(userid)) {
                            userIds.add(userid);
                        }
                        values.put("status_request", statusRequest);
                    }
                    else {
                        mFollower.setBackgroundResource(2131230952);
                        isFollow = "true";
                        if(!userIds.contains(userid)) {
                            userIds.add(userid);
                        }
                        values.put("isfollow",isFollow);
                    }

                    // Writes only the single column set in the branch above, to rows whose userid
                    // matches. If the cursor reloads, bindView reads the stored value.
                    VeldeRexApp.getInstance().getContentResolver()
                            .update(SuggestedUser.CONTENT_URI,values, "userid=" + userid, null);
                    break;
                case R.id.bg_rel:
                    // userid must parse as a long; otherwise Long.valueOf throws
                    // NumberFormatException. The profile screen gets the user uri, handle and
                    // name.
                    Uri uri = User.buildUri(Long.valueOf(userid));
                    Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class);
                    intent.putExtra("uri", uri);
                    intent.putExtra("username", username);
                    intent.putExtra("name", name);
                    mContext.startActivity(intent);

                    break;
                case R.id.photo1:
                    // The photo screen gets the media uri, the uploader id and the photo id, and
                    // both ids must parse as longs.
                    if(photoid1 == null || photoid1.isEmpty()) return;
                    intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid1));
                    mContext.startActivity(intent);
                    break;
                case R.id.photo2:
                    if(photoid2 == null || photoid2.isEmpty()) return;
                    intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid));
                    intent.putExtra("photoid", Long.valueOf(photoid2));
                    mContext.startActivity(intent);
                    break;
                case R.id.photo3:
                    if(photoid3 == null || photoid3.isEmpty()) return;
                    intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", Long.valueOf(userid))
                            .putExtra("photoid", Long.valueOf(photoid3));
                    mContext.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees every later follow or
     * unfollow.
     */
    public List<String> getUserIds() {
        return userIds;
    }
}
