/*
 * Shows the comment thread for one item, either a media post or a text post, and lets the user
 * add, delete and mention in comments. The list is drawn from the local Comment table through a
 * CursorLoader. loadData fills that table from the server in pages of 15, using the cursor's row
 * count as the skip offset. Sends and deletes change the local table first and then call the
 * server; a failure marks the sent row as not uploaded or puts the deleted row back. The static
 * mentionUsers list gathers the item owner, followed accounts and comment authors for @-mention
 * autocomplete. countComment is kept in step with the feed tables through updateCommentCount.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.StickerActivity;
import com.velderex.mobile.adapter.AutoCompleteAdapter;
import com.velderex.mobile.adapter.CommentAdapter;
import com.velderex.mobile.data.Comment;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.MyFollowing;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.model.MentionUser;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.LoadPreviousView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends DefaultFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, CommentAdapter.CommentListener {
    /**
     * Used both as the log tag and as the request tag passed to every VolleyRestClientUtils.get
     * call here.
     */
    private final String TAG = "CommentFragment";
    /**
     * Request code for the login screen started when no session exists. onActivityResult retries
     * the send when it returns. It must differ from 1, the literal code used for the sticker
     * picker.
     */
    private final int REQ_LOGIN_SEND_COMMENT = 11;
    private ImageButton emot;
    private TextView send, removeSticker;
    private ImageView photo, profile, stickerImage;
    private TextView name, username;
    private MultiAutoCompleteTextView commentText;
    private RecyclerView list;
    private LoadPreviousView loadPreviousView;
    private LoadMoreView loadMoreView;
    private CommentAdapter listAdapter;
    /**
     * photoId is the id of the item for both media and text posts. userPhoto is the item owner's
     * username: loadData stores it with a leading "@", and onDeleteComment strips that before
     * comparing.
     */
    private String photoId, userPhoto, avatar, nameTxt, photoTxt;
    /**
     * Stays true until the first successful "000" page, which deletes from the Comment table with
     * no selection before inserting; later pages append.
     */
    private boolean isRefresh = true;
    /**
     * Total comment count, first taken from the "comment_list" argument. It is compared with skip
     * to decide whether older comments remain, and is adjusted by one on each local send, delete
     * or rollback.
     */
    private int countComment;
    /**
     * isPause is set in onPause and nothing here resets it, so a view recreated after a pause does
     * not reload from the server. isLoadmore makes onLoadFinished restore the scroll position
     * after a page of older comments.
     */
    private boolean isPause = false, isLoadmore = false;
    /**
     * Number of rows in the last cursor, sent as the server "skip" offset so the next page starts
     * after the rows already held locally.
     */
    private int skip = 0;
    /**
     * An empty stickerId means no sticker is attached. stamp is the sticker as JSON text ("file"
     * and "_id"), stored with the local copy of a sent comment.
     */
    private String stickerId = "", stickerUrl = "", stamp = "";
    private boolean isAddComment;
    private String commentId;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private LinearLayout viewgroupSticker;
    /**
     * Lets setViewHeader fill the header views only once per view.
     */
    private boolean haveSetViewHeader = false;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Size of the last page inserted, which onLoadFinished uses to keep the reader's place after
     * older comments load. It starts at -1, so the first load just scrolls to the end.
     */
    private int topPosition = -1;

    /**
     * False only when the fragment is built through the String overload of newIntance. It chooses
     * text-comment endpoints and skips feed count updates.
     */
    private boolean isMedia = true;

    private String userName;
    private String nickName;
    private String userAvatar;
    /**
     * Snapshot of the row removed by successDelete, in the JSON shape Comment.fromJSONObject
     * reads, so failedDelete can insert it again.
     */
    private JSONObject tempComement;
    /**
     * Static, so it is shared by every instance and lasts across screens. Nothing here removes
     * entries. Usernames are stored with a leading "@", and each add first scans the list so a
     * username appears once.
     */
    public static ArrayList<MentionUser> mentionUsers = new ArrayList<MentionUser>();
    private AutoCompleteAdapter autComTextAdapter;

    /**
     * Factory for media items. It does not put "isMedia", so onCreateView's default of true
     * applies. The numeric id is stored as a string like the other overload.
     */
    public static CommentFragment newIntance(long photoId, String username, int commentCount, boolean isAddComment,
                                             String avatar, String name, String photo) {
        Bundle bundle = new Bundle();
        bundle.putString("photoid", String.valueOf(photoId));
        bundle.putString("username", username);
        bundle.putInt("comment_list", commentCount);
        bundle.putBoolean("isAddComment", isAddComment);
        bundle.putString("avatar", avatar);
        bundle.putString("name", name);
        bundle.putString("photo", photo);
        CommentFragment commentFragment = new CommentFragment();
        commentFragment.setArguments(bundle);
        return commentFragment;
    }

    /**
     * Factory for text posts. It writes isMedia false, which switches list, post and delete
     * requests to their text variants.
     */
    public static CommentFragment newIntance(String photoId, String username, int commentCount, boolean isAddComment,
                                             String avatar, String name, String photo) {
        Bundle bundle = new Bundle();
        bundle.putString("photoid", photoId);
        bundle.putString("username", username);
        bundle.putInt("comment_list", commentCount);
        bundle.putBoolean("isAddComment", isAddComment);
        bundle.putString("avatar", avatar);
        bundle.putString("name", name);
        bundle.putString("photo", photo);
        bundle.putBoolean("isMedia", false);
        CommentFragment commentFragment = new CommentFragment();
        commentFragment.setArguments(bundle);
        return commentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_comment, container, false);

        // All state is read from the arguments on every view creation. A missing "isMedia" means
        // media.
        this.photoId = getArguments().getString("photoid");
        this.isMedia = getArguments().getBoolean("isMedia", true);
        this.userPhoto = getArguments().getString("username");
        this.countComment = getArguments().getInt("comment_list");
        this.isAddComment = getArguments().getBoolean("isAddComment");
        this.avatar = getArguments().getString("avatar");
        this.nameTxt = getArguments().getString("name");
        this.photoTxt = getArguments().getString("photo");

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Views are bound before the toolbar setup and listeners below, which use them.
        AnalyticsUtils.trackPage("comment");
        this.emot = (ImageButton) v.findViewById(R.id.emot);
        this.send = (TextView) v.findViewById(R.id.send);
        this.viewgroupSticker = (LinearLayout) v
                .findViewById(R.id.viewgroupSticker);
        this.stickerImage = (ImageView) v.findViewById(R.id.sticker);
        this.removeSticker = (TextView) v.findViewById(R.id.removeSticker);
        this.commentText = (MultiAutoCompleteTextView) v.findViewById(R.id.commentText);

        this.appBar = (AppBarLayout) v.findViewById(R.id.appBar);
        this.toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        this.profile = (ImageView) v.findViewById(R.id.profile);
        this.photo = (ImageView) v.findViewById(R.id.photo);
        this.name = (TextView) v.findViewById(R.id.name);
        this.username = (TextView) v.findViewById(R.id.username);

        this.list = (RecyclerView) v.findViewById(R.id.list);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(getString(R.string.title_comment));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

        this.loadPreviousView = new LoadPreviousView(getActivity());
        this.loadMoreView = new LoadMoreView(getActivity());

        // The adapter starts without a cursor; onLoadFinished swaps the loader's cursor in.
        listAdapter = new CommentAdapter(getActivity(), null, this, this);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(listAdapter);

        this.emot.setOnClickListener(this);
        this.send.setOnClickListener(this);
        this.removeSticker.setOnClickListener(this);
        // loadPreviousView is built in code, not inflated, so onClick checks it by identity before
        // switching on view ids.
        this.loadPreviousView.setOnClickListener(this);

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Service.INPUT_METHOD_SERVICE);
        // The keyboard opens with focus on the input only when the caller asked to add a comment.
        if (!isAddComment) {
            imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        } else {
            commentText.requestFocus();
            imm.showSoftInput(commentText, 0);

        }

        // Restores the draft that onPause saved, but only when it belongs to this same item. The
        // cache is then cleared so the draft is restored only once.
        if (VeldeRexApp.getInstance().getCacheComment() != null
                && !VeldeRexApp.getInstance().getCacheComment().isEmpty()
                && VeldeRexApp.getInstance().getCacheCommentPhotoId()
                .equals(String.valueOf(this.photoId))) {
            commentText.append(VeldeRexApp.getInstance().getCacheComment());
            VeldeRexApp.getInstance().clearCacheComment();
        }

        // Fetch the first page only on first creation; after a pause the rows are already in the
        // local table and the loader shows them.
        if (!isPause)
            this.loadData();

        // At this point stickerUrl is empty unless a sticker was picked, so the sticker preview
        // normally starts hidden.
        showHideImageSticker();
        // With skip still 0, the "load previous" header is added whenever countComment is above
        // zero.
        setLoadPrevious();

        this.initSugesstion();
    }

    /**
     * Called from onLoadFinished. It fills the header only after nameTxt is non-empty, whether
     * that came from the arguments or from a loadData response, and the flag stops it running
     * twice.
     */
    private void setViewHeader() {
        if (!haveSetViewHeader
                && (nameTxt != null && !nameTxt.isEmpty())) {
            Glide.with(this).load(avatar).transform(new CircleTransform(getActivity())).into(profile);
            Glide.with(this).load(photoTxt).into(photo);
            name.setText(nameTxt);
            username.setText(userPhoto);
            haveSetViewHeader = true;
        }
    }

    /**
     * Adds the media owner (media items only) and every followed account to mentionUsers, skipping
     * usernames already present, then builds a new autocomplete adapter over the whole list. Any
     * exception, such as a null cursor, is sent to Crashlytics instead of crashing the screen.
     */
    private void setSuggestAdapter() {
        try {

            String[] PROJECTION = new String[]{"*"};
            Cursor cursor;
            int k;
            boolean statusIsDuplicate;
            // Text posts have no Media row, so only media items add the owner here.
            if (isMedia) {
                // Select the owner of the photo
                cursor = VeldeRexApp
                        .getInstance()
                        .getContentResolver()
                        .query(Media.CONTENT_URI, PROJECTION,
                                "photoid = " + photoId, null, null);
                while (cursor.moveToNext()) {
                    userName = "@"
                            + cursor.getString(cursor
                            .getColumnIndex("username"));
                    nickName = cursor.getString(cursor
                            .getColumnIndex("name"));
                    userAvatar = cursor.getString(cursor
                            .getColumnIndex("avatar"));
                    statusIsDuplicate = false;
                    // The scan does not stop at the first match; a match anywhere marks the name
                    // as present.
                    for (k = 0; k < mentionUsers.size(); k++) {

                        if (mentionUsers.get(k).getUsername().equals(userName)) {
                            statusIsDuplicate = true;
                        }

                    }
                    if (!statusIsDuplicate) {
                        mentionUsers.add(new MentionUser(userAvatar, nickName, userName));
                    }

                }
                cursor.close();
            }

            // Select the users followed by the logged-in account
            cursor = VeldeRexApp
                    .getInstance()
                    .getContentResolver()
                    .query(MyFollowing.CONTENT_URI, PROJECTION,
                            null, null, null);

            // Same dedup rule as the owner query: each followed account is added once by its
            // "@"-prefixed username.
            while (cursor.moveToNext()) {
                userName = "@"
                        + cursor.getString(cursor
                        .getColumnIndex("username"));
                nickName = cursor.getString(cursor
                        .getColumnIndex("name"));
                userAvatar = cursor.getString(cursor
                        .getColumnIndex("avatar"));
                statusIsDuplicate = false;
                for (k = 0; k < mentionUsers.size(); k++) {

                    if (mentionUsers.get(k).getUsername().equals(userName)) {
                        statusIsDuplicate = true;
                    }

                }
                if (!statusIsDuplicate) {
                    mentionUsers.add(new MentionUser(userAvatar, nickName, userName));
                }

            }
            cursor.close();

            // Rebuilt after every successful page, so names added from new comments become
            // suggestions.
            autComTextAdapter = new AutoCompleteAdapter(
                    getActivity(),
                    R.layout.autocomplete_show_search_item, mentionUsers);

            commentText.setAdapter(autComTextAdapter);

            // Tapping the input filters suggestions by the word before the cursor. For "hi @an"
            // with the cursor at 6, k walks back to 3 and the filter gets "@an".
            commentText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TextView t = (TextView) v;
                    String str = t.getText().toString();
                    // Filter suggestions by the word under the cursor
                    String commentString = commentText.getText().toString();
                    int pos = commentText.getSelectionStart();

                    int k = pos;
                    while (k > 0 && commentString.charAt(k - 1) != ' ') {
                        k--;
                    }
                    // k is the start of the current word

                    autComTextAdapter.getFilter().filter(
                            str.substring(k, pos));

                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void initSugesstion() {

        commentText.setThreshold(2);

        // Registers the watcher that moves the dropdown under the line being typed.
        commentText.addTextChangedListener(filterTextWatcher);

        commentText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

            // Returns the index of the first space at or after the cursor, or the text length when
            // none follows.
            public int findTokenEnd(CharSequence text, int cursor) {

                int i = cursor;

                int len = text.length();

                while (i < len) {

                    if ((text.charAt(i)) == ' ') {

                        return i;

                    } else {

                        i++;

                    }

                }

                return len;
            }

            // Walks back to just after the previous space, then skips forward over spaces up to
            // the cursor. For "hi @an" with the cursor at 6, the result is 3.
            public int findTokenStart(CharSequence text, int cursor) {

                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != ' ') {

                    i--;

                }

                while (i < cursor && text.charAt(i) == ' ') {

                    i++;

                }

                return i;

            }

            // Returns the chosen suggestion with a space after it, so typing continues with a new
            // token.
            public CharSequence terminateToken(CharSequence text) {

                int i = text.length();

                while (i > 0 && text.charAt(i - 1) == ' ') {

                    i--;

                }

                if (i > 0 && text.charAt(i - 1) == ' ') {

                    return text;

                } else {

                    // For Spanned input, the spans are copied onto a new SpannableString so
                    // formatting from the suggestion is kept after the space is added.
                    if (text instanceof Spanned) {

                        SpannableString sp = new SpannableString(text + " ");

                        TextUtils.copySpansFrom((Spanned) text, 0,

                                text.length(), Object.class, sp, 0);

                        return sp;

                    } else {

                        return text + " ";

                    }

                }

            }

        });
    }

    /**
     * Remembers commentId for the dialog listener, then asks for confirmation only for the
     * comment's author, the item owner, or an admin; anyone else gets no dialog. The session must
     * exist here, because its username is read without a null check.
     */
    @Override
    public void onDeleteComment(String userName, String commentId) {
        this.commentId = commentId;
        String name = VeldeRexApp.getInstance().getSession().getUsername();
        // userPhoto may hold the "@"-prefixed form set by loadData; the prefix is removed so it
        // can be compared with the session username.
        if (userPhoto != null && !userPhoto.isEmpty() && userPhoto.charAt(0) == '@') {
            userPhoto = userPhoto.substring(1);
        }
        // 1. user delete own comment
        // 2. Owner of photos delete another user's comment
        // 3. Admin delete any comment
        if (name.equals(userName) || name.equals(userPhoto) || Utils.isAdmin()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getResources().getString(R.string.dialog_delete_comment))
                    .setPositiveButton(getResources().getString(R.string.delete_comment_yes),
                            dialogDeleteComment)
                    .setNegativeButton(getResources().getString(R.string.delete_comment_no),
                            dialogDeleteComment).show();
        }
    }

    /**
     * One listener serves both buttons. Only the positive button deletes, using the commentId
     * stored by onDeleteComment.
     */
    DialogInterface.OnClickListener dialogDeleteComment = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    deleteComment();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void addName(String userName) {
        String str = commentText.getText().toString();
        int len = str.length();
        if (len > 0 && str.charAt(len - 1) == ' ') {
            commentText.append("@" + userName + " ");
        } else {
            commentText.append(" @" + userName + " ");
        }
    }

    // keeps the suggestion dropdown under the current line
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(final CharSequence s, int start,
                                  int before, int count) {

            // Positions are read on the next layout pass, after the text change has been laid out.
            // The listener removes itself on first use so listeners do not pile up as the user
            // types.
            commentText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            commentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            Layout layout = commentText.getLayout();
                            int pos = commentText.getSelectionStart();
                            int line = layout.getLineForOffset(pos);
                            int baseline = layout.getLineBaseline(line);
                            int ht = commentText.getHeight();

                            // The offset is negative: with a baseline of 40 and a view height of
                            // 120, the dropdown moves up 80 pixels, from below the view to just
                            // below the cursor's line.
                            commentText.setDropDownVerticalOffset(baseline
                                    - ht);
                        }
                    });

        }
    };

    /**
     * Selects this item's rows only, newest first. Rows inserted by loadData, sendComment or
     * failedDelete show up as the provider notifies the loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                Comment.CONTENT_URI,
                new String[]{"*"},
                "photoid =?",
                new String[]{this.photoId},
                "comment.timecreated DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The count includes locally inserted rows that were not yet sent, and becomes the server
        // offset for the next page.
        skip = cursor.getCount();
        listAdapter.swapCursor(cursor);
        // Header data may only arrive with a loadData response, so each load retries the header.
        setViewHeader();

        setLoadPrevious();
        if (skip > 0) {
            list.clearFocus();
            // Posted so the scroll runs after the RecyclerView has laid out the new cursor.
            list.post(new Runnable() {
                @Override
                public void run() {
                    // After older comments load, this keeps the reader's place. With first visible
                    // 0 and last visible 9, pos is 8; with topPosition 15, the list scrolls to 23.
                    // topPosition is then 0, so later loads take the else branch and scroll to
                    // position skip.
                    if (isLoadmore && topPosition > 0) {
                        int pos = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager
                                .findFirstVisibleItemPosition() - 1;
                        linearLayoutManager.scrollToPosition(topPosition + pos);
                        topPosition = 0;
                    } else
                        linearLayoutManager.scrollToPosition(skip);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View view) {
        // Checked first because loadPreviousView is matched by reference, not by id.
        if (view == loadPreviousView) {
            loadMore();
            return;
        }
        switch (view.getId()) {
            case R.id.send:
                onClickSendComment();
                break;
            case R.id.emot:
                Intent intent = new Intent(getActivity(), StickerActivity.class);
                // Request code 1 is the sticker picker; onActivityResult reads "_id" and "url"
                // from its result.
                startActivityForResult(intent, 1);
                break;
            case R.id.removeSticker:
                // The sticker is cleared before the preview is hidden. stickerUrl becomes null,
                // which showHideImageSticker treats the same as empty.
                stickerId = "";
                stickerUrl = null;
                stamp = "";
                showHideImageSticker();
                break;
        }
    }

    /**
     * Nothing is sent when there is neither a sticker nor non-blank text. Without a session, the
     * login screen opens for a result, and onActivityResult calls this again after a successful
     * login.
     */
    private void onClickSendComment() {
        if (!(this.stickerId != null && !this.stickerId.isEmpty())
                && this.commentText.getText().toString().trim().isEmpty()) {
            return;
        }
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SEND_COMMENT);
            return;
        }

        // The current time in milliseconds becomes the temporary commentid of the local copy.
        sendComment(this.commentText.getText().toString(),
                String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    /**
     * Requests one page of 15 comments starting at skip. The list name differs between media and
     * text posts, and both use the same endpoint.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        if (this.isMedia) {
            params.put("list", getResources().getString(R.string.list_comment));
        } else {
            params.put("list", "text_comment");
        }
        params.put("row", 15);
        params.put("skip", skip);
        params.put("photoid", photoId);

        VolleyRestClientUtils.get(getString(R.string.song_directory_comment), TAG, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // The response arrives asynchronously, so nothing touches views or the
                        // resolver once the activity is gone.
                        if (!isActivityActive()) {
                            return;
                        }
                        // Removes the loading spinner that loadMore added; this happens whatever
                        // the status.
                        listAdapter.removeHeader(loadMoreView);
                        try {
                            JSONObject user;
                            String status = object.getString("status");

                            // Owner and header fields are overwritten from every response, even
                            // when the status is not "000". A missing "user" becomes an empty
                            // object, which gives empty strings and a userPhoto of just "@".
                            user = JSONUtils.getObject(object, "user", new JSONObject("{}"));
                            userPhoto = "@" + JSONUtils.getString(user, "username", "");
                            avatar = JSONUtils.getString(user, "avatar", "");
                            nameTxt = JSONUtils.getString(user, "name", "");
                            photoTxt = JSONUtils.getString(object, "photo", "");

                            if ("000".equals(status)) {
                                if (!isActivityActive()) {
                                    return;
                                }
                                ContentResolver resolver = getActivity().getContentResolver();
                                // Only the first successful page clears the table, so data from
                                // another item is dropped before this item's rows go in.
                                if (isRefresh) {
                                    resolver.delete(Comment.CONTENT_URI, null, null);
                                    isRefresh = false;
                                }
                                try {
                                    // If "list" is missing, the default "{}" is not a JSON array.
                                    // JSONArray then throws, which is caught below, so no rows or
                                    // suggestions are added for that response.
                                    JSONArray jsonArray = new JSONArray(JSONUtils.getString(object, "list", "{}"));
                                    List<ContentValues> valuses = Comment
                                            .fromJSONArray(jsonArray, photoId);
                                    // Records the page size before inserting, for onLoadFinished's
                                    // scroll restore.
                                    topPosition = valuses.size();
                                    if (valuses.size() > 0) {
                                        resolver.bulkInsert(
                                                Comment.CONTENT_URI,
                                                valuses.toArray(new ContentValues[]{new ContentValues()}));
                                    }

                                    // for autocompletetext
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String mentionAvatar = jsonArray.getJSONObject(i).getString("avatar");
                                        String mentionName = jsonArray.getJSONObject(i).getString("name");
                                        String mentionUsername = "@" + jsonArray.getJSONObject(i).getString("username");
                                        boolean statusIsDuplicate = false;
                                        for (int k = 0; k < mentionUsers.size(); k++) {
                                            if (mentionUsers.get(k).getUsername().equals(mentionUsername)) {
                                                statusIsDuplicate = true;
                                            }
                                        }
                                        if (!statusIsDuplicate) {
                                            mentionUsers.add(new MentionUser(mentionAvatar, mentionName, mentionUsername));
                                        }
                                    }
                                    setSuggestAdapter();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String url, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedCall();
                    }

                    @Override
                    public void onJSONError(String body) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedCall();
                    }

                    // On a failed load-more, only the spinner is removed. The "load previous"
                    // header is not added back here; that happens on the next setLoadPrevious
                    // call.
                    private void failedCall() {
                        if (isLoadmore) {
                            listAdapter.removeHeader(loadMoreView);
                        }
                    }
                });
    }

    /**
     * The header shows while fewer rows are held than the total: with skip 15 and countComment 40
     * it is added, and with skip 40 it is removed.
     */
    private void setLoadPrevious() {
        if (skip < countComment) {
            listAdapter.addHeader(loadPreviousView);
        } else {
            listAdapter.removeHeader(loadPreviousView);
        }
    }

    /**
     * Switches the header from the "load previous" button to a spinner, then appends the next page
     * without clearing the table.
     */
    private void loadMore() {
        isRefresh = false;
        isLoadmore = true;
        listAdapter.removeHeader(loadPreviousView);
        listAdapter.addHeader(loadMoreView);

        loadData();
    }

    /**
     * Removes the comment locally before the server call, so the list updates at once.
     * successDelete also snapshots the row, so failedDelete can restore it.
     */
    private void deleteComment() {
        successDelete();
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("commentid", this.commentId);
        String url = getString(R.string.song_deletecomment);
        // Text posts use their own delete endpoint and must also send the text id.
        if (!this.isMedia) {
            url = getString(R.string.song_deletecomment_text);
            params.put("textid", photoId);
        }

        // Delete in background
        VolleyRestClientUtils.get(url, TAG, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject object) {
                if (!isActivityActive()) {
                    return;
                }
                // On "000", a JS refresh for this item goes out by local broadcast and, when the
                // host is a SingleFragmentToolbarActivity, straight to its web content.
                if (JSONUtils.getString(object, "status", "").equals("000")) {
                    // success
                    Intent intent = new Intent("com.velderex.group.UPDATE_JS");
                    intent.putExtra("JS", "doRefresh(\"comment\", \"" + photoId + "\")");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    if (getActivity() instanceof SingleFragmentToolbarActivity) {
                        ((SingleFragmentToolbarActivity) getActivity()).callJavascript("doRefresh(\"comment\", \"" + photoId + "\")");
                    }
                } else {
                    failedDelete();
                }
                // skip is still the count from the last loader result; when no rows were held and
                // the server reports comments, the list is reloaded.
                if (skip == 0 && countComment > 0) {
                    loadData();
                }
            }

            // Neither failure path checks the activity here; failedDelete does that check itself.
            @Override
            public void onFailure(String url, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                failedDelete();
            }

            @Override
            public void onJSONError(String body) {
                failedDelete();
            }
        });
    }

    /**
     * Rolls back a delete that failed: shows a toast, puts tempComement back into the table and
     * raises the count again. A JSONException from the snapshot leaves the row deleted.
     */
    private void failedDelete() {

        if (!isActivityActive()) {
            return;
        }

        // show message
        this.showToast(getResources().getString(R.string.tokenize_comment_failed), Toast.LENGTH_SHORT);

        try {
            ContentValues contentValues = Comment.fromJSONObject(this.tempComement, photoId);
            ContentResolver resolver = getActivity().getContentResolver();
            resolver.insert(Comment.CONTENT_URI, contentValues);
            this.countComment += 1;
            this.updateCommentCount();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Copies the matching row into tempComement with the same keys Comment.fromJSONObject reads,
     * lowers the count and writes it to the feed tables, then deletes the row. If several rows
     * match, only the last one is kept in the snapshot.
     */
    private void successDelete() {
        String[] PROJECTION_COMMENT = new String[]{"*"};
        Cursor cursor;
        // Select the comment belong to commentid
        cursor = getActivity().getContentResolver().query(Comment.CONTENT_URI, PROJECTION_COMMENT,
                "commentid = " + this.commentId, null, null);
        try {
            while (cursor.moveToNext()) {
                this.tempComement = new JSONObject();
                tempComement.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
                tempComement.put("userid", cursor.getString(cursor.getColumnIndex("userid")));
                tempComement.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
                tempComement.put("commentid", cursor.getString(cursor.getColumnIndex("commentid")));
                tempComement.put("timecreated", cursor.getInt(cursor.getColumnIndex("timecreated")));
                tempComement.put("name", cursor.getString(cursor.getColumnIndex("name")));
                tempComement.put("username", cursor.getString(cursor.getColumnIndex("username")));
                tempComement.put("avatar", cursor.getString(cursor.getColumnIndex("avatar")));
                tempComement.put("photoid", cursor.getLong(cursor.getColumnIndex("photoid")));

            }
            this.countComment -= 1;
            updateCommentCount();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getActivity().getContentResolver().delete(
                Comment.CONTENT_URI,
                "commentid = " + this.commentId, null);
    }

    /**
     * Inserts the comment locally at once and clears the input, then posts it. The response
     * replaces the temporary id with the server's, or marks the row as not uploaded.
     */
    public void sendComment(String comment, final String time) {
        Utils.hideKeyboard(getActivity(), getActivity().getWindow());

        // When the system reports a monkey test run, an empty comment is sent instead of the typed
        // text.
        if (ActivityManager.isUserAMonkey()) {
            comment = "";
        }

        /*Track the add-comment event*/
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Add Comment");
        params.put("Photoid", photoId);
        params.put("Stickerid", stickerId);
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        /*Build the request to the server*/
        RequestParams requestParams = new RequestParams();
        requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        requestParams.put("comment", comment);
        requestParams.put("stkid", stickerId);

        AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_COMMENT);

        /*Edit local database*/
        ContentValues values = new ContentValues();
        values.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
        values.put("comment", comment);
        // The timestamp is a placeholder id; the success and failure handlers find this row again
        // with "commentid=" + time.
        values.put("commentid", time);
        // The local copy gets 1 as timecreated instead of a real time.
        values.put("timecreated", 1);
        values.put("name", VeldeRexApp.getInstance().getSession().getName());
        values.put("username", VeldeRexApp.getInstance().getSession().getUsername());
        values.put("avatar", VeldeRexApp.getInstance().getSession().getAvatar());
        values.put("photoid", photoId);
        values.put("stamp", stamp);
        VeldeRexApp.getInstance().getContentResolver().insert(Comment.CONTENT_URI, values);
        // Input, sticker and stamp are cleared at once, so the user can start the next comment
        // before the server replies.
        this.commentText.setText("");
        stickerId = "";
        stickerUrl = null;
        stamp = "";
        this.countComment += 1;
        this.showHideImageSticker();

        updateCommentCount();

        // For Media
        String url = getString(R.string.song_postcomment);
        if (this.isMedia) {
            requestParams.put("photoid", photoId);
        } else {
            url = getString(R.string.song_postcomment_text);
            requestParams.put("textid", photoId);
        }

        //sync data
        VolleyRestClientUtils.get(url,
                TAG, requestParams, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject object) {
                        try {
                            if (!isActivityActive()) {
                                return;
                            }
                            String status = object.getString("status");
                            // Status "027" shows a dialog and is then handled like any failure.
                            if ("027".equals(status)) {
                                Utils.showDialogBeOurCommunity(getActivity(), null);
                                failedSendComment();
                            } else if ("000".equals(status)) {
                                ContentValues values = new ContentValues();
                                // Swaps the temporary id for the server's commentid. If the
                                // response lacks one, the value stays the timestamp, so the update
                                // changes nothing.
                                values.put("commentid",
                                        JSONUtils.getString(object, "commentid", String.valueOf(time)));
                                VeldeRexApp.getInstance().getContentResolver()
                                        .update(Comment.CONTENT_URI, values,
                                                "commentid=" + time, null);

                                // ask web views to refresh the comments
                                Intent intent = new Intent("com.velderex.group.UPDATE_JS");
                                intent.putExtra("JS", "doRefresh(\"comment\", \"" + photoId + "\")");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                                    ((SingleFragmentToolbarActivity) getActivity()).callJavascript("doRefresh(\"comment\", \"" + photoId + "\")");
                                }
                            } else {
                                failedSendComment();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failedSendComment();
                        } catch (Exception e) {
                            // Other exceptions, such as a missing activity context, are only
                            // logged, and the local row keeps its temporary id.
                            Log.e(TAG, "Exception:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String url, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedSendComment();
                    }

                    @Override
                    public void onJSONError(String body) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedSendComment();
                    }

                    // The row stays in the list with isuploaded set to "0". The count goes back
                    // down and is pushed to the feed tables.
                    private void failedSendComment() {
                        countComment -= 1;
                        ContentValues values = new ContentValues();
                        values.put("isuploaded", "0");
                        VeldeRexApp.getInstance().getContentResolver()
                                .update(Comment.CONTENT_URI, values,
                                        "commentid=" + time, null);
                        updateCommentCount();
                    }

                });
    }

    /**
     * Only media items appear in these tables. The same comment_list value is written to every row
     * with this photoid in the following, popular, media and story tables, so counts elsewhere
     * match this screen.
     */
    private void updateCommentCount() {
        if (!isMedia) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("comment_list", countComment);
        getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI, values,
                "photoid = " + photoId, null);
        getActivity().getContentResolver().update(PopularFeed.CONTENT_URI, values,
                "photoid = " + photoId, null);
        getActivity().getContentResolver().update(Media.CONTENT_URI, values,
                "photoid = " + photoId, null);
        getActivity().getContentResolver().update(Story.CONTENT_URI, values,
                "photoid = " + photoId, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader starts here, with id 0 and no args. It reads this.photoId, which onCreateView
        // has already set.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result, whatever its request code, is not
        // passed to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                //get data of sticker
                Bundle bundle = data.getExtras();
                // The picker returns the sticker id as an int extra, and it is kept as a string
                // for the request and the stamp.
                stickerId = String.valueOf(bundle.getInt("_id"));
                stickerUrl = bundle.getString("url");
                showHideImageSticker();

                //set stamp string
                try {
                    // stamp stores the sticker's file URL and id as JSON; sendComment saves it
                    // with the local copy of the comment.
                    JSONObject jsonImage = new JSONObject();
                    jsonImage.put("file", this.stickerUrl);
                    jsonImage.put("_id", this.stickerId);
                    stamp = jsonImage.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQ_LOGIN_SEND_COMMENT) {
                // Login succeeded, so the same send check runs again with the text still in the
                // input.
                onClickSendComment();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A null or empty stickerUrl hides the preview. Otherwise Glide loads the sticker with ALL
     * disk caching.
     */
    private void showHideImageSticker() {
        if (stickerUrl != null && !stickerUrl.isEmpty()) {
            this.viewgroupSticker.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(stickerUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(stickerImage);
        } else {
            this.viewgroupSticker.setVisibility(View.GONE);
        }
    }

    /**
     * Saves a non-empty draft under this item's id; onViewCreated restores it only for the same
     * id. The keyboard is hidden so it does not stay open after leaving.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        if (commentText.getText().toString() != null &&
                !commentText.getText().toString().isEmpty()) {
            VeldeRexApp.getInstance().saveTypeComment(commentText.getText().toString(),
                    String.valueOf(photoId));
        }
        Utils.hideKeyboard(getActivity(), getActivity().getWindow());
    }

    /**
     * Sends the screen name to analytics; the extra screen event goes out only when hosted by
     * SingleFragmentToolbarActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Comment Page");
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("Screen Name", "Comment Page");
            eventParams.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity)getActivity()).trackEvent("Screen", eventParams, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
