/*
 * Lets the user choose between the built-in watermark (switch on) and custom text (switch off).
 * Both start from the values saved in the "PictureEditorFragment" preferences. The switch and the
 * text field keep each other consistent: switching on stashes and clears the text and disables the
 * field, switching off restores the stash, and typing non-blank text turns the switch off. OK
 * returns the trimmed text and the switch state as result extras; this class never writes the
 * preferences.
 */
package com.velderex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velderex.mobile.R;
import com.velderex.mobile.utils.AnalyticsUtils;

public class WatermarkActivity extends DefaultActivity implements View.OnClickListener {

    private Button btnOk;
    private Button btnCancel;
    private SwitchCompat btnSwitch;
    private EditText customText;
    /**
     * Text cleared when the switch was turned on, kept so turning it off restores it; empty means
     * there is nothing to restore.
     */
    private String tmpText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        AnalyticsUtils.trackPage("watermark");

        btnSwitch = findViewById(R.id.btn_switch);
        customText = findViewById(R.id.text);
        btnOk = findViewById(R.id.btn_ok);
        btnCancel = findViewById(R.id.btn_cancel);

        SharedPreferences sharedPref = getSharedPreferences("PictureEditorFragment", Context.MODE_PRIVATE);

        // The built-in watermark is on unless a false value was saved; the saved custom text is
        // shown only when it is off.
        boolean isChecked = sharedPref.getBoolean("velderex_watermark", true);
        String text = sharedPref.getString("custom_watermark", "");

        // Set before the listener is attached, so the starting state does not stash or clear any
        // text.
        btnSwitch.setChecked(isChecked);

        if(!isChecked) {
            customText.setText(text);
            customText.setSelection(text.length());
        }


        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    tmpText = customText.getText().toString();
                    customText.setText("");
                } else {
                    if(!tmpText.equals("")) {
                        customText.setText(tmpText);
                        customText.setSelection(tmpText.length());
                    }
                }
                customText.setEnabled(!isChecked);
            }
        });

        customText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = customText.getText().toString().trim();
                // Blank or whitespace-only text leaves the switch as it is. Clearing the field
                // when switching on produces empty text, so it does not switch straight back off.
                if(!text.equals("")) {
                    btnSwitch.setChecked(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view == btnOk) {
            Intent intent = new Intent();
            // Uses the same key names as the preferences read in onCreate.
            intent.putExtra("custom_watermark", customText.getText().toString().trim());
            intent.putExtra("velderex_watermark", btnSwitch.isChecked());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if(view == btnCancel) {
            // Closes without calling setResult, so the caller receives RESULT_CANCELED and no
            // extras.
            finish();
        }

    }
}
