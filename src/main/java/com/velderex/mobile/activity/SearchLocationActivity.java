/*
 * Hosts the location search fragment in a plain container and maps the up button to back;
 * returning the chosen place is left to the fragment.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.velderex.mobile.R;
import com.velderex.mobile.fragment.SearchLocationFragment;
import com.velderex.mobile.utils.CurrentFragmentHelper;

/**
 * Picks a place; the page returns it to the caller as the "venue" extra.
 */
public class SearchLocationActivity extends DefaultActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // Skipped on recreation because the restored fragment is already in the container.
        if (savedInstanceState == null)
            CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container,
                    SearchLocationFragment.newInstance(), "SearchLocationFragment", false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the caller like the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
