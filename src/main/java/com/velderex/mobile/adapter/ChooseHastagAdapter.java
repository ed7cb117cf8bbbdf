/*
 * Feeds a list view with hashtag strings from a caller-owned list and reports taps through
 * OnItemClickListener. The constructor's flag picks the row style. With 0, positions 0 and 11
 * become section titles that can't be tapped, and every other position becomes a tappable hashtag
 * row. With 1, every position is a tappable hashtag row. A tap hands the string at that row's
 * position to the registered listener.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.R;

import java.util.ArrayList;

public class ChooseHastagAdapter extends BaseAdapter {

	private Context mContext;
	private final String LOG_TAG=ChooseHastagAdapter.class.getSimpleName();
	/**
	 * Read directly, so changes to the caller's list show up in the next getCount or getView.
	 */
	private ArrayList<String> tag_of_day;
	private LayoutInflater mLayoutInflater;
	private OnItemClickListener onItemClickListener;
	String text="";
	int flag=0;
	public ChooseHastagAdapter(Context c,ArrayList<String> list,int flag) {
		mContext = c;
		tag_of_day=list;
		this.flag=flag;
		mLayoutInflater = LayoutInflater.from(c);
	}
public interface OnItemClickListener {
		
		public void onItemClick(String textHastag);
	}

	/**
	 * The listener can be set at any time, because rows check it for null only when tapped, so
	 * rows built earlier still report taps.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}
	public int getCount() {
		return tag_of_day.size();
	}

	@Override
	public Object getItem(int i) {
		return tag_of_day.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public class ViewHolder {
		RelativeLayout container;
		TextView title;
	}

	@Override
	public View getView(final int position, View viewTile, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(flag==0){
			
		
	            // rows 0 and 11 are section titles and are not clickable
	            if(position==0 || position==11){
	            	viewTile = inflater.inflate(R.layout.item_hastag_title, null);
	            	viewTile.findViewById(R.id.container);
	            	((TextView) viewTile.findViewById(R.id.title)).setText(tag_of_day.get(position));
	            
	            }else{
	            	viewTile = inflater.inflate(R.layout.item_hastag, null);
					final ViewHolder mViewHolder = new ViewHolder();
					mViewHolder.container = (RelativeLayout) viewTile
							.findViewById(R.id.container);
					
					mViewHolder.title = (TextView) viewTile
							.findViewById(R.id.txt_hastag);
					mViewHolder.title.setText(tag_of_day.get(position));
					// Position is captured per row and the list is read at tap time; e.g. tapping
					// row 3 sends the list's current fourth string.
					mViewHolder.container.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (onItemClickListener != null) {
								onItemClickListener.onItemClick(tag_of_day.get(position));
							}
						}
					});
	            }
	           
				
		}else{
			// Same tappable hashtag row as the flag 0 branch, but no position is treated as a
			// title.
			if(flag==1){
				viewTile=inflater.inflate(R.layout.item_hastag, null);
		    	final ViewHolder mViewHolder = new ViewHolder();
				mViewHolder.container = (RelativeLayout) viewTile
						.findViewById(R.id.container);
				
				mViewHolder.title = (TextView) viewTile
						.findViewById(R.id.txt_hastag);
				mViewHolder.title.setText(tag_of_day.get(position));
				mViewHolder.container.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (onItemClickListener != null) {
							onItemClickListener.onItemClick(tag_of_day.get(position));
						}
					}
				});
				
			}
		}
		
		return viewTile;
	}

}
