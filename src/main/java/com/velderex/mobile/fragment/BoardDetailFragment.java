/*
 * Shows one board entry read from the content URI given to newInstance: its image, title, message
 * and an optional link that opens in WebViewActivity. The URI travels in the fragment arguments
 * and is read in onCreateView. showData fills the views in onViewCreated after the toolbar has
 * been installed as the action bar.
 */
package com.velderex.mobile.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.utils.AnalyticsUtils;

public class BoardDetailFragment extends DefaultFragment implements View.OnClickListener {

    private String actionUrl;
    private ImageView cover;
    private TextView title;
    private TextView message;
    private TextView viewMore;
    private Uri uri;
    private Toolbar toolbar;

    /**
     * Keeping the URI in the arguments bundle lets it survive fragment recreation, which a
     * constructor parameter would not.
     */
    public static BoardDetailFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        BoardDetailFragment fragment = new BoardDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uri = getArguments().getParcelable("uri");
        return inflater.inflate(2131492923, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AnalyticsUtils.trackPage("board detail");

        cover = (ImageView) view.findViewById(2131296572);
        title = (TextView) view.findViewById(R.id.title);
        message = (TextView) view.findViewById(R.id.message);
        viewMore = (TextView) view.findViewById(2131296420);
        toolbar = (Toolbar) view.findViewById(2131297317);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(getResources().getString(2131755237));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        showData();
        viewMore.setOnClickListener(this);
    }

    private void showData() {
        // Only the first row is read. If the URI matches nothing, the views keep their layout
        // contents, actionUrl stays null, and the cursor is still closed.
        Cursor boardData = getActivity().getContentResolver().query(uri, new String[]{"*"}, null, null, null);

        if (boardData.moveToFirst()) {

            Glide.with(getActivity()).load(boardData.getString(boardData.getColumnIndexOrThrow("image"))).into(cover);

            title.setText(boardData.getString(boardData.getColumnIndexOrThrow("title")));

            String mess = boardData.getString(boardData.getColumnIndexOrThrow("messagehtml"));
            // The HTML message is preferred. A null value, an empty string or the literal text
            // "null" counts as absent and falls back to the plain message column.
            if (mess != null && !mess.isEmpty() && !mess.equals("null")) {
                message.setText(Html.fromHtml(mess));
            } else {
                message.setText(boardData.getString(boardData.getColumnIndexOrThrow("message")));
            }

            actionUrl = boardData.getString(boardData.getColumnIndexOrThrow("actionurl"));
            // The same three absent forms hide the view-more link, so a GONE link cannot reach
            // onClick without a URL.
            if (actionUrl == null || actionUrl.isEmpty() || actionUrl.equals("null")) {
                viewMore.setVisibility(View.GONE);
            } else {
                viewMore.setVisibility(View.VISIBLE);
                viewMore.setText(getActivity().getString(2131756183));
            }
        }
        boardData.close();
    }


    @Override
    public void onClick(View v) {
        if (v == viewMore) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", actionUrl);
            intent.putExtra("target_page", 6);
            getActivity().startActivity(intent);
        }
    }
}
