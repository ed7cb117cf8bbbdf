/*
 * Shows a single report fragment that receives all of the launching intent's extras, with the up
 * button acting as back.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.velderex.mobile.R;
import com.velderex.mobile.fragment.ReportFragment;
import com.velderex.mobile.utils.CurrentFragmentHelper;

/**
 * Reports the post whose id comes in the "photoId" extra; the page closes itself once sent.
 */
public class ReportActivity extends DefaultActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // Only on first creation; after recreation the restored fragment is already there, and
        // adding again would duplicate it.
        if (savedInstanceState == null)
            CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container,
                    ReportFragment.newInstance(getIntent().getExtras()), "ReportFragment", false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply goes back to the caller.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
