package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.velderex.mobile.activity.SingleFragmentToolbarActivity;

import org.junit.Test;

public class PeopleTest extends AppFlow {

    @Test
    public void followAnOfficialAccountFromItsRowThenSeeItOnItsProfile() throws Exception {
        Activity main = signedIn("pia", "secret1");
        assertEquals(null, menu(main, 6));
        await(() -> rowOf(main, "Lia Moreno") != null);
        rowOf(main, "Lia Moreno").findViewById(2131296795).performClick();
        rowOf(main, "Lia Moreno").findViewById(R.id.container).performClick();
        Activity profile = next(main);
        assertTrue(profile instanceof SingleFragmentToolbarActivity);
        await(() -> texts(profile.getWindow().getDecorView()).contains(profile.getString(2131755581)));
        show(profile, "people-profile");
    }

    /** The row of the visible list that shows the text. */
    static View rowOf(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    private static View row(View view, String text) {
        if (view.getParent() instanceof RecyclerView && texts(view).contains(text)) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
