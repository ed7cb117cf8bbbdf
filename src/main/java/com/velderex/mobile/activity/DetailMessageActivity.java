/*
 * Opens a CursorLoader on the detailmessage rows of one correspondent and, separately, fetches
 * that conversation from the server, replacing the stored rows that the loader shows. Sending
 * posts the text and, on success, fetches again; the screen never inserts the sent message itself.
 * onStop cancels the fetch by its TAG.
 */
package com.velderex.mobile.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.DetailMessageAdapter;
import com.velderex.mobile.data.DetailMessage;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The private conversation with the user "fromid" ("name", "username", "avatar" show who it is).
 * The messages are fetched into the detailmessage table under that user's id and shown from it,
 * oldest first ("created" is a message's age in seconds); a sent message reloads them.
 */
public class DetailMessageActivity extends DefaultActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "DetailMessageActivity";
    private String fromId;
    private DetailMessageAdapter adapter;
    private RecyclerView recyclerView;
    private EditText messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_message);
        fromId = getIntent().getStringExtra("fromid");
        String name = getIntent().getStringExtra("name");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(name);

        // Created with no cursor; the rows arrive through onLoadFinished.
        adapter = new DetailMessageAdapter(this, null, 0, getIntent().getStringExtra("avatar"), fromId,
                name, getIntent().getStringExtra("username"));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        messageText = (EditText) findViewById(R.id.edit_message);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageText.getText().toString().trim();
                // The text is trimmed first, so a message of only spaces is never sent.
                if (!message.isEmpty()) sendMessage(message);
            }
        });

        // The loader shows what is already stored right away, while loadMessages refreshes the
        // table from the server.
        getSupportLoaderManager().initLoader(0, null, this);
        loadMessages();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only requests made with TAG are cancelled: the fetch passes it, and the send request
        // does not.
        VolleyRestClientUtils.cancelAllRequest(TAG);
    }

    private void loadMessages() {
        RequestParams params = new RequestParams();
        params.put("fromid", fromId);
        VolleyRestClientUtils.get(getString(R.string.api_detail_message), TAG, params, false, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Any status other than "000" leaves the stored messages untouched and shows
                    // no toast; a missing status throws and lands in the catch below.
                    if (!"000".equals(response.getString("status"))) return;
                    List<ContentValues> values = DetailMessage.fromJSONArray(response.getJSONArray("messages"), fromId);
                    ContentResolver resolver = getContentResolver();
                    // Deleting this conversation's rows before inserting the fresh list makes the
                    // table mirror the server's reply, including dropping messages the server no
                    // longer returns.
                    resolver.delete(DetailMessage.CONTENT_URI, "pmid=?", new String[]{fromId});
                    resolver.bulkInsert(DetailMessage.CONTENT_URI, values.toArray(new ContentValues[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] body) {
                // A failed fetch only shows a toast; whatever is stored stays on screen.
                showToast(getString(R.string.errormessage_connectionerror), Toast.LENGTH_SHORT);
            }

            @Override
            public void onJSONError(String response) {
                showToast(getString(R.string.errormessage_connectionerror), Toast.LENGTH_SHORT);
            }
        });
    }

    private void sendMessage(String message) {
        RequestParams params = new RequestParams();
        params.put("toid", fromId);
        params.put("message", message);
        VolleyRestClientUtils.post(getString(R.string.api_send_message), params, false, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString returns an empty string when status is missing, and that is treated as
                // not sent.
                if ("000".equals(response.optString("status"))) {
                    // The text is cleared only on success, so a failed message stays in the box to
                    // be resent.
                    messageText.setText("");
                    loadMessages();
                } else {
                    showToast(getString(R.string.act_message_not_sent), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                showToast(getString(R.string.act_message_not_sent), Toast.LENGTH_SHORT);
            }

            @Override
            public void onJSONError(String response) {
                showToast(getString(R.string.act_message_not_sent), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by descending age puts the oldest message first. created is cast so that it
        // compares as a number: as text, "9" ranks above "10", and a 9-second-old message would
        // come before a 10-second-old one. Equal ages fall back to _id.
        return new CursorLoader(this, DetailMessage.CONTENT_URI, new String[]{"*"}, "pmid=?",
                new String[]{fromId}, "CAST(created AS INTEGER) DESC, _id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The newest message is last, so the view scrolls there on each load; an empty cursor
        // skips the scroll.
        if (adapter.getItemCount() > 0)
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's hold on the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
