/*
 * Shows a list of questions, each with a spinner of answers parsed from a JSON array string stored
 * in the row's map. The chosen answer for each question is kept in answerMap, keyed by the row's
 * "_id", as a zero-based index string. The first spinner entry is a "please choose" placeholder,
 * so the code shifts every spinner position down by one before storing it and up by one when
 * restoring it. Callers read the collected answers through getAnswerMap.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velderex.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so it is shared by every instance and reassigned each time an adapter is
     * constructed.
     */
    private static LayoutInflater inflater = null;
    /**
     * Maps question "_id" to the chosen answer index as a string; "-1" means nothing chosen yet.
     * Rows with the same "_id" share one entry.
     */
    private HashMap<String, String> answerMap;

    public QuestionerAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
        this.context = context;
        this.data = arrayList;
        answerMap = new HashMap<>();

        for (HashMap<String, String> map : data) {
            // Every question starts unanswered, so each map holds "-1" until a real answer is
            // picked.
            answerMap.put(map.get("_id"), "-1");
        }

        inflater =
                (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one question row: sets the title, rebuilds the spinner's answer list, restores any
     * stored choice, then attaches a fresh selection listener.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        HashMap<String, String> item = new HashMap<String, String>();
        final ViewHolder holder;

        item = data.get(position);

        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // the view's tag is reused.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.velderex_list_row_questioner, null);
            holder = new ViewHolder();
            holder.lblTitle = (TextView) vi.findViewById(R.id.lbl_title);
            holder.answerSpinner = (Spinner) vi.findViewById(R.id.spinner1);
            vi.setTag(holder);

        } else {
            holder = (ViewHolder) vi.getTag();
        }

        final String _id = item.get("_id");
        String qs = item.get("qs");
        String tempAnswers = item.get("answers");

        holder.lblTitle.setText(qs);

        try {

            List<String> spinnerArray = new ArrayList<String>();

            // Wraps the raw array text in an object so JSONObject can parse it, e.g. ["Yes","No"]
            // becomes {"answers":["Yes","No"]}. A null "answers" value makes toString throw, and
            // the outer catch then skips the spinner setup for this row.
            final String answers = "{\"answers\":" + tempAnswers.toString() + "}";

            /* convert json to listSpinner */
            try {
                JSONObject jsonObject = new JSONObject(answers);
                JSONArray jsonArray = jsonObject.getJSONArray("answers");

                for (int i = 0; i < jsonArray.length(); i++) {
                    // adding at 0 position button please choose--
                    if (i == 0) {
                        // The placeholder is added only when the array has at least one element,
                        // so an empty array gives an empty spinner.
                        spinnerArray.add(context.getString(R.string.questioner_please_choose_dash));
                    }

                    String anss = jsonArray.getString(i);

                    spinnerArray.add(anss);

                }

            } catch (Exception e) {

            }
            // If parsing failed partway, the spinner shows only the entries added before the
            // failure.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);

            spinnerArrayAdapter.setDropDownViewResource(R.layout.velderex_list_row_questioner_spinner);
            holder.answerSpinner.setAdapter(spinnerArrayAdapter);

            // show the answer already stored for this question (index shifted past "please choose")
            String stored = answerMap.get(_id);
            if (stored != null) {
                // Example: stored "-1" gives selection 0, the placeholder; stored "2" gives
                // selection 3, the third real answer. The bounds check skips any index the current
                // list cannot show.
                int sel = Integer.parseInt(stored) + 1;
                if (sel >= 0 && sel < spinnerArrayAdapter.getCount())
                    holder.answerSpinner.setSelection(sel);
            }

            // Spinner on item click listener
            holder.answerSpinner.setOnItemSelectedListener(null);
            // The spinner also reports its initial selection. The placeholder maps to -1
            // and is skipped, so a stored answer is not overwritten.
            holder.answerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Called for both user picks and the spinner's own initial selection report.
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {

                    /* Shift index so the first real answer is 0 (first spinner entry is "please choose") */
                    pos -= 1;

                    // Example: picking the first real answer at spinner position 1 yields "0"; the
                    // placeholder at position 0 yields "-1" and is not stored.
                    String strAnswer = Integer.toString(pos);

                    if (pos >= 0)
                        setUserAnswer(_id, strAnswer);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

        } catch (Exception err) {
            err.printStackTrace();
        }

        return vi;
    }

    /**
     * Stores the answer index for a question. Integer.parseInt throws NumberFormatException on
     * non-numeric text, and negative values leave the existing entry unchanged.
     */
    public void setUserAnswer(String _id, String answer) {
        (new StringBuilder()).append("answer:").append(answer).append(",_id:").append(_id);

        // only store an answer the customer actually chose
        if (Integer.parseInt(answer) >= 0)
            answerMap.put(_id, answer);

    }

    /**
     * Returns the adapter's own map, so later selections are visible through the same reference.
     */
    public HashMap<String, String> getAnswerMap() {
        return answerMap;
    }

    /**
     * Caches the row's views in the view tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView lblTitle;
        Spinner answerSpinner;
    }



}
