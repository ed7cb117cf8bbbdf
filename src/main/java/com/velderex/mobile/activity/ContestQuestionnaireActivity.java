/*
 * Reads the contest's questionnaire from its content row and turns each question into a string map
 * for QuestionerAdapter. It sends the adapter's answer map back only when no question is left
 * unanswered. Parsing happens once in onCreate; from then on the adapter holds the answers, and
 * the submit button reads them.
 */
package com.velderex.mobile.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.QuestionerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The questionnaire ("qtnr": an array of {_id, qs, answers}) of the contest at "uri", one
 * question per row. Once every question has an answer, the answers go back as "answer": a JSON
 * object of question id to the index of the chosen answer.
 */
public class ContestQuestionnaireActivity extends DefaultActivity {

    private QuestionerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_questionnaire);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_questionnaire);

        ArrayList<HashMap<String, String>> questions = new ArrayList<>();
        // Only the first row of the cursor is read; a null or empty cursor leaves the list empty.
        Cursor cursor = getContentResolver().query((Uri) getIntent().getParcelableExtra("uri"), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // On a JSONException, the rows parsed before it stay in the list and the screen
                // still opens.
                JSONArray array = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("qtnr")));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject question = array.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    row.put("_id", question.optString("_id"));
                    row.put("qs", question.optString("qs"));
                    // The answers stay as raw JSON text, and optString gives an empty string for
                    // any missing key.
                    row.put("answers", question.optString("answers"));
                    questions.add(row);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so that a parse error does not leave the cursor open.
            if (cursor != null) cursor.close();
        }

        adapter = new QuestionerAdapter(this, questions);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of "-1" in the answer map counts as an unanswered question, and a single
                // such entry blocks the submit with a toast.
                if (adapter.getAnswerMap().containsValue("-1")) {
                    Toast.makeText(ContestQuestionnaireActivity.this, R.string.act_questionnaire_incomplete, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The map goes out as one JSON object keyed by question id, so the caller has to
                // parse the "answer" extra back from text.
                setResult(RESULT_OK, new Intent().putExtra("answer", new JSONObject(adapter.getAnswerMap()).toString()));
                finish();
            }
        });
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
