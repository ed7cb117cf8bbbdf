/*
 * Lets the user pick a nearby venue. It connects a Google Play services location client, checks
 * the fine-location permission and the GPS provider, and takes a location fix. It then queries the
 * Foursquare venue search with that location and the typed query and lists the venues returned.
 * onCreate builds and connects the client, and onConnected configures the request and calls
 * startLocationUpdates, which either checks GPS or enters the permission flow (explanation dialog,
 * forced request, onRequestPermissionsResult). The first fix triggers loadData, and later submits
 * reuse mLastLocation with a new query. onStop disconnects the client and onResume reconnects it.
 */
package com.velderex.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SearchLocationActivity;
import com.velderex.mobile.adapter.VenueAdapter;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.service.WeakLocationListener;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.KeyboardUtils;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's connection and failure callbacks; fixes reach the screen through
 * weakLocList, and the class's own onLocationChanged has an empty body.
 */
public class SearchLocationFragment extends DefaultFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, PermissionDialogCallback {

    private RecyclerView locationRV;
    /**
     * Starts empty and is replaced by each submitted search, so the automatic search after the
     * first fix carries whatever query is current at that moment.
     */
    private String query = "";

    private SearchView searchView;
    private ProgressBar progressMain;
    private VenueAdapter venueAdapter;
    private ProgressDialog locationProgressDialog;

    // location
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    /**
     * Set once updates have been requested, or when the user is sent to location settings, so that
     * onResume re-runs startLocationUpdates if the client is still connected.
     */
    private boolean mRequestingLocationUpdates;
    /**
     * Created with the field, but its priority and intervals are set in onConnected, which runs
     * before any call that requests updates with it.
     */
    private LocationRequest mLocationRequest = LocationRequest.create();
    /**
     * Becomes true only through allowLocation; until then processUngrantedPermissions shows the
     * explanation dialog instead of issuing the system request.
     */
    private boolean isAllowPermissionLocation;
    private Toolbar toolbar;

    public static SearchLocationFragment newInstance() {
        return new SearchLocationFragment();
    }

    /**
     * Returns the chosen venue to the caller: the JSONObject is serialised to a string under the
     * "venue" extra, the result is RESULT_OK and the activity finishes. Nothing happens if the
     * activity is no longer active.
     */
    private VenueAdapter.VenueClickedListener venueClickedListener = new VenueAdapter.VenueClickedListener() {
        @Override
        public void onVenueClickedListener(JSONObject jsonObject) {
            if (isActivityActive()) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("venue", jsonObject.toString());
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    };

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Closes the "processing" dialog that checkGPSEnable opens when no last-known location
            // exists; the first fix ends that wait.
            dismissProgressDialog(locationProgressDialog);
            // The flag is read before mLastLocation is overwritten, so only the fix that replaces
            // a null location starts a search. Later fixes just refresh mLastLocation for the next
            // submit. If checkGPSEnable already set a last-known location, no fix triggers a
            // search.
            boolean isFirtTime = (mLastLocation == null);
            mLastLocation = location;

            if (isFirtTime) {
                loadData();
            }

        }
    };

    /**
     * The same wrapper instance is passed to requestLocationUpdates and removeLocationUpdates, so
     * the removal in stopLocationUpdates matches the registration made in checkGPSEnable.
     */
    private WeakLocationListener weakLocList = new WeakLocationListener(locationListener);

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // This fragment receives the connection callbacks; connect() returns at once and
        // onConnected arrives later, which is where the location request is configured and
        // started.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildGoogleApiClient();
        // Starts the permission flow with no rationale, so the first forced request passes false.
        canShowRationale = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When connected with updates wanted, for example on return from location settings,
        // permission and GPS are checked again. When disconnected, as onStop leaves the client,
        // the callbacks that stopLocationUpdates removed are registered again before connecting,
        // so onConnected fires and starts updates itself.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        } else if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.registerConnectionFailedListener(this);
            mGoogleApiClient.connect();
        }

    }

    private void checkGPSEnable() {
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the user is only offered the settings screen, and its
        // positive button sets mRequestingLocationUpdates so that onResume retries. With it on, a
        // known last location is stored app-wide and searched at once; otherwise a progress dialog
        // waits for the first fix. Updates are requested in both cases.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.dialog_location_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_location_settings), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            mRequestingLocationUpdates = true;
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                VeldeRexApp.setLastLocation(mLastLocation);
                loadData();
            } else {
                locationProgressDialog = showProgressDialog(null, getString(R.string.location_processing));
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, weakLocList);
            mRequestingLocationUpdates = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Location updates and the client connection stop whenever the fragment is no longer
        // visible; onResume rebuilds them.
        stopLocationUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_location, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.gps_location);
        return view;
    }

    public void loadData() {
        // No search is sent before a location exists; a query submitted earlier is kept in query
        // and used by the first search after a fix.
        if (mLastLocation == null)
            return;

        // Latitude and longitude joined by a comma, for example 52.5 and 13.4 give "52.5,13.4".
        String location = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
        RequestParams params = new RequestParams();
        params.put("ll", location);
        // Asks for at most 30 venues per search.
        params.put("limit", 30);
        params.put("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
        params.put("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");
        params.put("query", query);
        params.put("v", 20130912);
        // Hidden again once the request succeeds or fails.
        progressMain.setVisibility(View.VISIBLE);
        // Sends the request to the v2/venues/search path on the Foursquare host over https, with
        // the parameters above as the query string.
        VolleyRestClientUtils.getExternalUrl("https", "api.foursquare.com", new String[]{"v2", "venues", "search"}, params, new JsonHttpResponseHandler() {

            @Override
            public void onJSONError(String errorMessage) {
                // The response can arrive after the user has left the screen; the guard keeps the
                // callback from touching views or showing a toast then.
                if (!isActivityActive())
                    return;
                progressMain.setVisibility(View.GONE);
                showToast(getString(R.string.connection_error), Toast.LENGTH_LONG);
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                if (!isActivityActive())
                    return;
                progressMain.setVisibility(View.GONE);
                showToast(getString(R.string.connection_error), Toast.LENGTH_LONG);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive())
                    return;
                try {
                    // Expects a "venues" array inside "response" and replaces the adapter's whole
                    // list with it. A missing key throws JSONException, which only hides the
                    // spinner and leaves the previous list shown.
                    JSONObject tag = response.getJSONObject("response");
                    JSONArray venues = tag.getJSONArray("venues");
                    venueAdapter.setVenues(venues);
                    venueAdapter.notifyDataSetChanged();
                    progressMain.setVisibility(View.GONE);
                } catch (final JSONException e) {
                    progressMain.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            }
        });


    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Each submit replaces the query and searches again around the current mLastLocation;
            // returning false leaves the SearchView to do its default handling as well.
            query = s;
            loadData();
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("search location");
        locationRV = (RecyclerView) view.findViewById(R.id.location_rv);
        progressMain = (ProgressBar) view.findViewById(R.id.progress_main);
        searchView = (SearchView) view.findViewById(R.id.searchview);

        venueAdapter = new VenueAdapter();
        locationRV.setHasFixedSize(true);
        locationRV.setAdapter(venueAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        locationRV.setLayoutManager(linearLayoutManager);

        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Opens the search field already expanded, so the user can type without tapping it first.
        searchView.onActionViewExpanded();
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(getString(R.string.gps_location));

        // Hidden until loadData starts a request.
        progressMain.setVisibility(View.GONE);
        venueAdapter.setVenueClickedListener(venueClickedListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(10000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(5000);
        // Runs on every connection, including reconnections started from onResume, so the
        // permission and GPS checks happen again each time.
        startLocationUpdates();
    }

    public void startLocationUpdates() {
        // Without fine-location permission, no updates are requested; the permission flow calls
        // back into this method once the permission is granted.
        if(Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            checkGPSEnable();
        } else {
            processUngrantedPermissions();
        }
    }

    /**
     * All four steps share one try block, so an exception from any of them is printed and the
     * steps after it are skipped.
     */
    protected void stopLocationUpdates() {

        try {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, weakLocList);
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        showToast(getString(R.string.location_cannot_find), Toast.LENGTH_LONG);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        showToast(getString(R.string.location_cannot_find), Toast.LENGTH_LONG);
        // Hides the spinner as well, since no search can follow a failed connection.
        progressMain.setVisibility(View.GONE);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Hides the keyboard first, which requires the host to be a SearchLocationActivity. Below
     * Android M nothing else happens. Otherwise the first call shows DialogPermissionLocation and
     * returns; once allowLocation sets the flag, a repeat call makes the system request with
     * request code 0, passing canShowRationale.
     */
    public void processUngrantedPermissions() {
        KeyboardUtils.forceHideSoftwareInput((SearchLocationActivity) getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if(!isAllowPermissionLocation) {
                    DialogPermissionLocation.newInstance(this).show(getChildFragmentManager());
                    return;
                }

                Utils.requestPermissionForced(null, this, Manifest.permission.ACCESS_FINE_LOCATION, 0, canShowRationale);
            }
        }
    }

    /**
     * Tells the forced request whether the system still allows a rationale; it is reset at the
     * start of each permission result.
     */
    private boolean canShowRationale;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For each denied permission where a rationale is still allowed, the flag is set and the
        // request is repeated, because isAllowPermissionLocation is already true. Where it is not
        // allowed, the only path offered is the app's settings page. Each granted entry restarts
        // location updates.
        canShowRationale = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                        canShowRationale = true;
                        processUngrantedPermissions();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setTitle(R.string.label_unable_pick_media_title);
                        dialogBuilder.setMessage(getString(R.string.label_unable_pick_media_message,
                                getString(R.string.gps_location)));
                        dialogBuilder.setPositiveButton(R.string.label_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:com.velderex.mobile"));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SearchLocationFragment.this.startActivityForResult(intent, 0);
                            }
                        });
                        dialogBuilder.setNegativeButton(R.string.label_cancel, null);
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }

                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void allowStorage() {

    }

    @Override
    public void allowCamera() {

    }

    @Override
    public void allowLocation() {
        // Records that the user accepted the explanation dialog and re-enters the flow, which now
        // makes the system permission request.
        isAllowPermissionLocation = true;
        processUngrantedPermissions();
    }

    @Override
    public void allowRecordAudio() {

    }
}
