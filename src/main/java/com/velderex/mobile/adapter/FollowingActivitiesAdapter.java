/*
 * Renders a cursor of social activity rows. Each row says that a user liked photos, followed users
 * or posted new photos or videos, and shows their avatar, a relative time and up to ten
 * thumbnails. Whichever of the like, follow and post columns is filled decides the mode. That
 * column's text is a JSON array that fills the thumbnails, and in post mode it also builds the
 * description. The constructor computes a thumbnail size that each new ViewHolder reads, and
 * clicks on the avatar or a thumbnail open SingleFragmentToolbarActivity with a profile or media
 * argument bundle.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class FollowingActivitiesAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {


    /**
     * Holds one row's views plus values copied from the cursor at bind time, which the avatar
     * click handler reads later.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * JSON array text from whichever of the like, follow or post columns matched. The
         * thumbnail step parses it again.
         */
        String data;
        String like;
        String follow;
        String username;
        String name;
        int count;
        long userId;
        ImageView imgProfile;
        ImageView img1,img2,img3,img4,img5,img6,img7,img8,img9,img10;
        ImageView imgLiked1,imgLiked2,imgLiked3,imgLiked4,imgLiked5,imgLiked6,imgLiked7,imgLiked8,imgLiked9,imgLiked10;
        /**
         * Both lists hold ten entries in the same order, so index i pairs a thumbnail with its
         * liked overlay.
         */
        List<ImageView> listImage,listImageLiked;
        TextView txtDescription,txtTime;

        ViewHolder(View v){
            super(v);
            imgProfile= (ImageView) v.findViewById(R.id.proPicImg);
            txtDescription= (TextView) v.findViewById(R.id.filter_title_text);
            txtTime= (TextView) v.findViewById(R.id.texTime);
            img1= (ImageView) v.findViewById(R.id.img_photo_first);
            img2= (ImageView) v.findViewById(R.id.img_photo_second);
            img3= (ImageView) v.findViewById(R.id.img_photo_three);
            img4= (ImageView) v.findViewById(R.id.img_photo_four);
            img5= (ImageView) v.findViewById(R.id.img_photo_five);
            img6= (ImageView) v.findViewById(R.id.img_photo_six);
            img7= (ImageView) v.findViewById(R.id.img_photo_seven);
            img8= (ImageView) v.findViewById(R.id.img_photo_eight);
            img9= (ImageView) v.findViewById(R.id.img_photo_nine);
            img10= (ImageView) v.findViewById(R.id.img_photo_ten);

            imgLiked1= (ImageView) v.findViewById(R.id.img_liked_first);
            imgLiked2= (ImageView) v.findViewById(R.id.img_liked_second);
            imgLiked3= (ImageView) v.findViewById(R.id.img_liked_three);
            imgLiked4= (ImageView) v.findViewById(R.id.img_liked_four);
            imgLiked5= (ImageView) v.findViewById(R.id.img_liked_five);
            imgLiked6= (ImageView) v.findViewById(R.id.img_liked_six);
            imgLiked7= (ImageView) v.findViewById(R.id.img_liked_seven);
            imgLiked8= (ImageView) v.findViewById(R.id.img_liked_eight);
            imgLiked9= (ImageView) v.findViewById(R.id.img_liked_nine);
            imgLiked10= (ImageView) v.findViewById(R.id.img_liked_ten);

            listImage = new ArrayList<ImageView>();
            listImage.add(img1);
            listImage.add(img2);
            listImage.add(img3);
            listImage.add(img4);
            listImage.add(img5);
            listImage.add(img6);
            listImage.add(img7);
            listImage.add(img8);
            listImage.add(img9);
            listImage.add(img10);

            listImageLiked =  new ArrayList<ImageView>();
            listImageLiked.add(imgLiked1);
            listImageLiked.add(imgLiked2);
            listImageLiked.add(imgLiked3);
            listImageLiked.add(imgLiked4);
            listImageLiked.add(imgLiked5);
            listImageLiked.add(imgLiked6);
            listImageLiked.add(imgLiked7);
            listImageLiked.add(imgLiked8);
            listImageLiked.add(imgLiked9);
            listImageLiked.add(imgLiked10);

            // Reads the outer adapter's targetSize, which its constructor has already set; at 0
            // the layout's own sizes are kept. Only the thumbnails are resized, not the liked
            // overlays.
            if (targetSize > 0)
            {
                for (int i=0; i< listImage.size();i++){
                    ViewGroup.LayoutParams params = listImage.get(i).getLayoutParams();
                    params.width = targetSize;
                    params.height = targetSize;
                    listImage.get(i).setLayoutParams(params);
                }
            }


            imgProfile.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // userId, username and name are set at the end of each bind, so the profile opened
            // belongs to the row currently shown.
            if (v == imgProfile) {
                Bundle args = new Bundle();
                args.putParcelable("uri", User.buildUri(userId));
                args.putString("username", "@" + username);
                args.putString("name", name);

                mContext.startActivity( new Intent(mContext, SingleFragmentToolbarActivity.class)
                        .putExtras(args));
            }
        }
    }
    private Context mContext;
    private SimpleDateFormat dateFormat;
    private CircleTransform circleTransform;
    /**
     * Edge length in pixels forced onto thumbnails, or 0 to keep the sizes from the layout.
     */
    private int targetSize;

    public FollowingActivitiesAdapter(Context context, Cursor cursor, int flag) {
        super(context, cursor);
        this.mContext = context;

        // The time column is parsed as UTC, so the elapsed time computed in onBindViewHolder does
        // not depend on the device's time zone.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        circleTransform = new CircleTransform(mContext);
        targetSize = 0;

        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_padding);
        int gutter =  mContext.getResources().getDimensionPixelSize(R.dimen.standard_half_margin);
        int minimumSize =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics()));

        // Five thumbnails per row must fit between the paddings and gutters
        int width =  (VeldeRexApp.sDisplayWidth - (padding * 2) - (gutter * 5 * 2)) / 5;

        // Example: on a 480 px wide screen at density 2 with 16 px padding and an 8 px gutter,
        // width is (480 - 32 - 80) / 5 = 73 and minimumSize is 120, so targetSize becomes 73. On a
        // 1080 px screen at density 3, width is 193 against 180, so targetSize stays 0.
        if (minimumSize > width)
            targetSize = width;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        // Only view type 333 inflates this adapter's own row; CursorRecyclerAdapter creates every
        // other type.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.following_activities_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, android.database.Cursor cursor) {
        // Holders created by the superclass are left untouched here.
        if (holder instanceof FollowingActivitiesAdapter.ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // A null or blank avatar shows the default profile picture. Otherwise Glide loads a
            // circle-cropped image with a placeholder.
            String avatar =  cursor.getString(cursor.getColumnIndex("avatar"));
            if (avatar != null && !avatar.isEmpty()) {
                Glide.with(this.mContext).load(avatar).placeholder(R.drawable.pic_placeholder_default_user).transform(circleTransform).into(viewHolder.imgProfile);
            } else {
                viewHolder.imgProfile.setImageResource(R.drawable.profile_shot_default_img);
            }
            String postActivity;
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // count comes from its own column, not from the JSON array's length, so the number in
            // the text can differ from the thumbnails shown. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            int count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));

            viewHolder.username = cursor.getString(cursor.getColumnIndex("username"));
            viewHolder.like= cursor.getString(cursor.getColumnIndex("like"));
            viewHolder.follow= cursor.getString(cursor.getColumnIndex("follow"));
            viewHolder.count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));


            // like is checked before follow, so a row with both filled is shown as a like. The
            // span covers 0 to name.length(), so only the leading name is coloured.
            if (viewHolder.like.length()>0){
                postActivity = name + " liked "+ count + " photos";
                SpannableString ss = new SpannableString(postActivity);
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mContext, R.color.private_list_header)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.txtDescription.setText(ss);
                viewHolder.data = cursor.getString(cursor.getColumnIndex("like"));

            } else if(viewHolder.follow.length()>0){
                // Follow mode builds its sentence from two string resources around the count.
                postActivity = name + " " + context.getString(R.string.followers_following) + " " + count + " " + context.getString(R.string.followers_following_user);
                SpannableString ss = new SpannableString(postActivity);
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mContext, R.color.private_list_header)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.txtDescription.setText(ss);
                viewHolder.data = cursor.getString(cursor.getColumnIndex("follow"));
            }else {
                try{
                    // data is assigned before parsing, so it is set even when the JSON below
                    // fails. On failure the description is cleared on this bind.
                    viewHolder.data = cursor.getString(cursor.getColumnIndex("post"));
                    JSONArray arrayJson = new JSONArray(viewHolder.data);
                    int postPhotoCount = 0;
                    int postVideoCount = 0;
                    // An entry whose type equals "video" ignoring case counts as a video, and any
                    // other type counts as a photo. An entry with no type key makes getString
                    // throw JSONException, which lands in the catch below.
                    for (int i = 0; i < arrayJson.length(); i++) {
                        if (arrayJson.getJSONObject(i).getString("type").equalsIgnoreCase("video")) postVideoCount++;
                        else postPhotoCount++;
                    }

                    String postType = "photos";
                    // Examples: 0 photos and 1 video give "video", 0 and 3 give "videos", 1 and 0
                    // give "photo", and 2 photos with 1 video give "posts". An empty array takes
                    // the first branch and gives "videos".
                    if      (postPhotoCount == 0) postType = postVideoCount == 1 ? "video" : "videos";
                    else if (postPhotoCount == 1) postType = postVideoCount == 0 ? "photo" : "posts";
                    else if (postPhotoCount > 1 ) postType = postVideoCount == 0 ? "photos" : "posts";

                    postActivity = name + " " + context.getString(R.string.new_post) + " " + count + " " + postType;
                    SpannableString ss = new SpannableString(postActivity);
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mContext, R.color.private_list_header)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.txtDescription.setText(ss);
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.txtDescription.setText("");
                }
            }

            String strTime = cursor.getString(cursor.getColumnIndex("time"));
            try {
                Date oldDate = dateFormat.parse(strTime);
                Date currentDate = new Date(System.currentTimeMillis());
                // diff starts in milliseconds and is cut to whole seconds, so an entry stamped
                // 90,500 ms ago passes 90 to Utils.timeMessage.
                long diff = currentDate.getTime() - oldDate.getTime();

                diff /= 1000;

                String rep = Utils.timeMessage(diff, VeldeRexApp.getInstance().getApplicationContext());

                viewHolder.txtTime.setText(rep);

            } catch (ParseException e) {
                // On a parse failure txtTime keeps whatever text this recycled holder showed last.
                e.printStackTrace();
            }

            //Convert string to JsonArray and then get value
            JSONArray jsonPostArray;
            try {
                // If data is not a JSON array, the exception skips both loops and the catch hides
                // every thumbnail and liked overlay.
                jsonPostArray = new JSONArray(viewHolder.data);
                // Every bind resets all ten slots. Thumbnails at or past the array length are
                // hidden, and every liked overlay is hidden and cleared, so a recycled holder
                // keeps nothing from its previous row.
                for (int i=0;i<10;i++)
                {
                    if (i < jsonPostArray.length()){
                        viewHolder.listImage.get(i).setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.listImage.get(i).setVisibility(View.GONE);
                    }
                    viewHolder.listImageLiked.get(i).setVisibility(View.GONE);
                    viewHolder.listImageLiked.get(i).setImageDrawable(null);
                }

                // The loop runs over the whole array, but the size check skips entries past the
                // tenth, so only the first ten are shown.
                for(int i=0;i<jsonPostArray.length();i++) {
                    if (i< viewHolder.listImage.size()) {
                            // Like mode: the photo id comes from the photoid key, and liked == 1
                            // shows the heart overlay on that thumbnail.
                            if (viewHolder.like.length()>0){
                                Glide.with(mContext).load(jsonPostArray.getJSONObject(i).getString("photo")).placeholder(R.drawable.pic_placeholder_default_user).into(viewHolder.listImage.get(i));
                                final long photoID = jsonPostArray.getJSONObject(i).getLong("photoid");
                                int liked = jsonPostArray.getJSONObject(i).getInt("liked");
                                String form  = JSONUtils.getString(jsonPostArray.getJSONObject(i), "type", "");
                                if (liked == 1){
                                    viewHolder.listImageLiked.get(i).setVisibility(View.VISIBLE);
                                    viewHolder.listImageLiked.get(i).setImageResource(R.drawable.ic_feed_image_like);
                                }
                                // setOnClickListener replaces the listener a previous row left on
                                // this recycled view.
                                viewHolder.listImage.get(i).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle args = new Bundle();
                                        // A discover-type entry opens that media item's URI; any
                                        // other type opens the popular feed URI with the same
                                        // photoid. uploader is 0 in both branches.
                                        if(form.equals("discover")){
                                            args.putParcelable("uri", Media.buildUri(photoID));
                                            args.putLong("uploader",0);
                                            args.putLong("photoid",photoID);
                                        }else{
                                            args.putParcelable("uri", PopularFeed.CONTENT_URI);
                                            args.putLong("uploader",0);
                                            args.putLong("photoid",photoID);
                                        }
                                        mContext.startActivity( new Intent(mContext, SingleFragmentToolbarActivity.class)
                                                .putExtras(args));
                                    }
                                });
                            } else if (viewHolder.follow.length()>0) {
                                // Follow mode: each entry is a followed user. The thumbnail
                                // becomes a circular avatar, or the default picture if the avatar
                                // is blank, and clicking it opens that user's profile. No liked
                                // overlay is set in this mode.
                                avatar = jsonPostArray.getJSONObject(i).getString("avatar");
                                if (avatar != null && !avatar.isEmpty()) {
                                    Glide.with(this.mContext).load(avatar).placeholder(R.drawable.pic_placeholder_default_user).transform(circleTransform).into(viewHolder.listImage.get(i));
                                } else {
                                    viewHolder.listImage.get(i).setImageResource(R.drawable.profile_shot_default_img);
                                }

                                // Each value is captured in a final local so the click listener
                                // below opens this entry and not a later one.
                                final long userImgID  = jsonPostArray.getJSONObject(i).getLong("userid");
                                final String usernameImg  = jsonPostArray.getJSONObject(i).getString("username");
                                final String nameImg =jsonPostArray.getJSONObject(i).getString("name");
                                viewHolder.listImage.get(i).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle args = new Bundle();
                                        args.putParcelable("uri", User.buildUri(userImgID));
                                        args.putString("username", "@" + usernameImg);
                                        args.putString("name", nameImg);

                                        mContext.startActivity( new Intent(mContext, SingleFragmentToolbarActivity.class)
                                                .putExtras(args));
                                    }
                                });
                            }
                            else{
                                // Post mode reads the same fields as like mode, except that the id
                                // comes from the _id key instead of photoid.
                                Glide.with(mContext).load(jsonPostArray.getJSONObject(i).getString("photo")).placeholder(R.drawable.pic_placeholder_default_user).into(viewHolder.listImage.get(i));
                                final long photoID = jsonPostArray.getJSONObject(i).getLong("_id");
                                int liked = jsonPostArray.getJSONObject(i).getInt("liked");
                                String form  = JSONUtils.getString(jsonPostArray.getJSONObject(i), "type", "");
                                if (liked == 1){
                                    viewHolder.listImageLiked.get(i).setVisibility(View.VISIBLE);
                                    viewHolder.listImageLiked.get(i).setImageResource(R.drawable.ic_feed_image_like);
                                }

                                // Like the like-mode handler, a discover entry opens its media URI
                                // and any other type opens the popular feed with this photoid.
                                viewHolder.listImage.get(i).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle args = new Bundle();
                                        if(form.equals("discover")){
                                            args.putParcelable("uri", Media.buildUri(photoID));
                                            args.putLong("uploader",0);
                                            args.putLong("photoid",photoID);
                                        }else{
                                            args.putParcelable("uri", PopularFeed.CONTENT_URI);
                                            args.putLong("uploader",0);
                                            args.putLong("photoid",photoID);
                                        }
                                        mContext.startActivity( new Intent(mContext, SingleFragmentToolbarActivity.class)
                                                .putExtras(args));
                                    }
                                });
                            }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                for (int i=0;i<10;i++)
                {
                    viewHolder.listImage.get(i).setVisibility(View.GONE);
                    viewHolder.listImageLiked.get(i).setVisibility(View.GONE);
                }
            }
            // These are set last, after the JSON work, for the avatar click handler.
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent.
            viewHolder.userId = cursor.getLong(cursor.getColumnIndexOrThrow("userid"));
            viewHolder.name =cursor.getString(cursor.getColumnIndexOrThrow("name"));

        }

    }
}
