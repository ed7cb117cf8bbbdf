/*
 * Lays out video thumbnail bitmaps as a timeline strip in a RecyclerView, one bitmap per item,
 * with every thumbnail forced to the given width. onBindViewHolder uses position % 5 to pick one
 * of three looks: a tall marker with a seconds label, a short marker with a minute label, or a
 * plain short tick. Labels count two seconds per position. projectedLastPos limits where minute
 * markers and labels appear.
 */
package com.velderex.mobile.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.R;

import java.util.List;

public class TrimAdapterBitmap extends RecyclerView.Adapter<TrimAdapterBitmap.ViewHolder> {

    private List<Bitmap> listItem;
    Bitmap currentItemBitmap;

    int videoDuration;
    int width;
    int unitWidth;
    int projectedLastPos;

    String baseUri;
    boolean isFit;
    boolean isFromRecord;

    float density;
    int screenHeight;

    public TrimAdapterBitmap(List<Bitmap> listItem, int width, int projectedLastPos, String baseUri, boolean isFromRecord, float density, int screenHeight, boolean isFit, int unitWidth, int videoDuration) {
        this.listItem = listItem;
        this.width = width;
        this.projectedLastPos = projectedLastPos;
        this.baseUri = baseUri;
        this.isFromRecord = isFromRecord;
        this.density = density;
        this.screenHeight = screenHeight;
        this.isFit = isFit;
        this.unitWidth = unitWidth;
        this.videoDuration = videoDuration;

        currentItemBitmap = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131493058, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mImg.setImageBitmap(listItem.get(position));
        // For example, positions 1, 6 and 11 get the tall marker with seconds, and positions 0, 5
        // and 10 get the minute marker. The other positions get plain ticks.
        int remainder = position % 5;
        if (remainder == 1) {
            RelativeLayout.LayoutParams rlpLine = (RelativeLayout.LayoutParams) holder.timelineMarkerLine.getLayoutParams();
            rlpLine.height = 40;
            holder.timelineMarkerLine.setLayoutParams(rlpLine);
            holder.timelineMarkerLine.setVisibility(View.VISIBLE);

            /******** Show timeline marker text *******/
            holder.timelineMarkerTimeNum.setVisibility(View.VISIBLE);
            // For example, position 1 gives 0s and shows "00", and position 6 gives 10s and shows
            // "10". Position 31 gives 60s, which wraps to "00". Values 0 to 9 are padded to two
            // digits.
            int elapsedSeconds = (position-1) * 2;
            int curSeconds = elapsedSeconds % 60;
            String num;
            if (curSeconds > 9) {
                num = curSeconds + "";
            } else {
                num = "0" + curSeconds;
            }

            holder.timelineMarkerTimeNum.setText(num);

            /******* Set gravity of the text view inside the linearLayout float left instead  *********/
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.timelineMarkerTimeNum.getLayoutParams();
            // Places the seconds label at the leading edge of the item.
            param.gravity= Gravity.LEFT;
            holder.timelineMarkerTimeNum.setLayoutParams(param);
        }

        else if (remainder == 0) {
            // For example, with projectedLastPos 20, the marker line shows at positions 5 to 20
            // and is hidden at 0 and at 25 onward.
            if(position > 0 && position < projectedLastPos + 2) {
                holder.timelineMarkerLine.setVisibility(View.VISIBLE);
            } else {
                holder.timelineMarkerLine.setVisibility(View.INVISIBLE);
            }

            RelativeLayout.LayoutParams rlpLine = (RelativeLayout.LayoutParams) holder.timelineMarkerLine.getLayoutParams();
            rlpLine.height = 20;
            holder.timelineMarkerLine.setLayoutParams(rlpLine);

            if(position < projectedLastPos + 2) {
                /******** Show timeline marker text *******/
                holder.timelineMarkerTimeNum.setVisibility(View.VISIBLE);
                // Shows "0" + minutes + ":". Position 0 shows "00:" and position 30 (60s) shows
                // "01:". At projectedLastPos or projectedLastPos + 1, the label stays visible but
                // empty.
                String strMinute = (position >= projectedLastPos) ? "" : ("0" + (position * 2)/60 + ":");
                holder.timelineMarkerTimeNum.setText(strMinute);

                /******* Set gravity of the text view inside the linearLayout float right instead  *********/
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.timelineMarkerTimeNum.getLayoutParams();
                // Places the minute label at the trailing edge of the item.
                param.gravity= Gravity.RIGHT;
                holder.timelineMarkerTimeNum.setLayoutParams(param);
            } else {
                holder.timelineMarkerTimeNum.setVisibility(View.INVISIBLE);
                holder.timelineMarkerTimeNum.setText("");
            }

        } else {
            // These properties are reset explicitly because views are recycled between positions
            // that play different roles.
            RelativeLayout.LayoutParams rlpLine = (RelativeLayout.LayoutParams) holder.timelineMarkerLine.getLayoutParams();
            rlpLine.height = 20;
            holder.timelineMarkerLine.setLayoutParams(rlpLine);
            holder.timelineMarkerLine.setVisibility(View.VISIBLE);

            holder.timelineMarkerTimeNum.setVisibility(View.INVISIBLE);
            holder.timelineMarkerTimeNum.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImg;
        public View timelineMarkerLine;
        public TextView timelineMarkerTimeNum;

        public ViewHolder(View view) {
            super(view);

            timelineMarkerLine = view.findViewById(R.id.view_marker_line);
            timelineMarkerTimeNum = (TextView) view.findViewById(R.id.text_mark);

            mImg = (ImageView) view.findViewById(R.id.image);
            LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mImg.getLayoutParams();
            // Changes the params object the view already holds, so the width applies when the view
            // is laid out.
            mParams.width = width;
        }
    }
}
