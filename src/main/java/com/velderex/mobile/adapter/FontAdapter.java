/*
 * Lists a fixed set of fonts in a RecyclerView, each drawn in its own typeface, with a border
 * marking the selected one. fonts[0] holds the display labels and fonts[1] the matching asset file
 * names, aligned by index, with a null entry for the default typeface. The constructor loads every
 * typeface once. A tap on a row updates the shared selectedFont, notifies the optional
 * FontChangedListener and redraws all rows. setActiveTypeface lets a caller set the selection from
 * outside.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.mobile.R;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {
    /**
     * Both rows must keep the same length and order. Labels are bound by position from row 0,
     * typefaces are built from row 1, and getItemCount counts row 0.
     */
    private String[][] fonts = new String[][]{
            {"Normal", "CheekyRabbit", "ChunkfiveEx", "LemonMilk", "MfBeYourself", "Porkys", "SketchCoursive", "Souses", "YardSale"},
            {null, "CheekyRabbit.otf", "ChunkfiveEx.otf", "LemonMilk.otf", "MfBeYourself.otf", "Porkys.otf", "SketchCoursive.otf", "Souses.otf", "YardSale.otf"}
    };

    private Context context;
    /**
     * Matches fonts by index. Selection compares these instances by reference, so they are created
     * once and never replaced.
     */
    private Typeface[] typeFaces;
    private Typeface selectedFont;
    private FontChangedListener fontChangedListener;

    public FontAdapter(Context context) {
        this.context = context;

        // Index 0 has no asset file, so it gets the system default and the loop starts at 1. Each
        // other file is read from the app's assets here, on the constructing thread.
        typeFaces = new Typeface[fonts[1].length];
        typeFaces[0] = Typeface.DEFAULT;
        for (int i = 1; i < fonts[1].length; i++)
            typeFaces[i] = Typeface.createFromAsset(context.getAssets(), fonts[1][i]);

        selectedFont = typeFaces[0];
    }

    public void setOnFontChangedListener(FontChangedListener fontChangedListener) {
        this.fontChangedListener = fontChangedListener;
    }

    /**
     * Returns the typeface's position by reference comparison, or 0 when it is not one of this
     * adapter's instances. The selection is stored either way, and no rows are redrawn here.
     */
    public int setActiveTypeface(Typeface typeface) {
        this.selectedFont = typeface;
        for (int i = 0; i < typeFaces.length; i++) {
            if (typeFaces[i] == typeface) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(2131493085, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.textView.setText(fonts[0][i]);
        viewHolder.fontType = typeFaces[i];
        viewHolder.textView.setTypeface(typeFaces[i]);
        new StringBuilder().append(typeFaces[i]).append(":").append(selectedFont);

        // Reference equality marks exactly the row holding the selected instance. An outside
        // instance passed to setActiveTypeface leaves no row bordered.
        if (typeFaces[i] == selectedFont)
            viewHolder.borderView.setVisibility(View.VISIBLE);
        else
            viewHolder.borderView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return fonts[0].length;
    }

    public interface FontChangedListener {
        void onFontChanged(Typeface typeface);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        Typeface fontType;
        View borderView;

        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text_view);
            borderView = view.findViewById(R.id.border_view);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the font that is already selected does nothing. Otherwise the whole
                    // list is refreshed, so the old row loses its border and the new one gains it.
                    if (fontType != selectedFont) {
                        selectedFont = fontType;
                        if (fontChangedListener != null)
                            fontChangedListener.onFontChanged(fontType);

                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
