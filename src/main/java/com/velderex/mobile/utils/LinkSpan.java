package com.velderex.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velderex.mobile.R;
import com.velderex.mobile.activity.WebViewActivity;

/**
 * A web link in a caption. It opens in the in-app browser and is drawn like the caption's tags.
 */
public class LinkSpan extends ClickableSpan {

    private final String url;
    private final Context context;

    public LinkSpan(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.primary_color));
        ds.setUnderlineText(false);
    }
}
