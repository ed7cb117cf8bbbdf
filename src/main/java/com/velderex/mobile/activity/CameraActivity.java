/*
 * Hosts a camera flow in a single container. onCreate places a CameraFragment, and the
 * VelderexCameraListener callbacks swap in a ResultFragment on the back stack and later write the
 * chosen picture to a JPEG file. The action bar is hidden while the result screen is up and shown
 * again on the way back to the camera. The output URI is chosen once on a fresh start and kept
 * across recreation in the saved state. It is returned to the caller either as RESULT_OK with the
 * URI or as result code 64 with the exception.
 */
package com.velderex.mobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.callback.VelderexCameraListener;
import com.velderex.mobile.fragment.CameraFragment;
import com.velderex.mobile.fragment.ResultFragment;
import com.velderex.mobile.utils.ImageParameters;
import com.velderex.mobile.utils.VelderexCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

public class CameraActivity extends AppCompatActivity implements VelderexCameraListener {

    /**
     * Start-up values passed to CameraFragment.newInstance; set only on a fresh start: camera 0,
     * flash "auto", grid off.
     */
    private int mCameraID;
    private String mFlashMode;
    private boolean mShowGrid;
    /**
     * Target file for the saved JPEG; chosen once and carried across recreation under the
     * output_uri key.
     */
    private Uri mOutputUri;
    /**
     * True only on a fresh start; after recreation it keeps the default false.
     */
    private boolean mShowTutorial;
    private android.support.v7.app.ActionBar actionBar;

    private TextView toolbarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(com.velderex.mobile.R.drawable.ic_arrow_white_back_24dp);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Tapping the title calls setCameraSubmenu(false) on the camera fragment, found by its
        // class-name tag; nothing happens if that fragment is absent.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraFragment mCameraFragment = (CameraFragment) getSupportFragmentManager()
                        .findFragmentByTag(CameraFragment.class.getName());
                if (mCameraFragment != null) {
                    mCameraFragment.setCameraSubmenu(false);
                }
            }
        });

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (savedInstanceState == null) {
            mCameraID = 0;
            mFlashMode = "auto";
            mShowGrid = false;

            // The name is IMG_, then a 15-character yyyyMMdd_HHmmss timestamp from the device
            // clock, then _.jpg; the file goes in the public Pictures directory.
            String outputFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_.jpg";
            File outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            mOutputUri = Uri.fromFile(new File(outputDirectory, outputFileName));

            mShowTutorial = true;
        } else {
            // Only the output URI is read back from the bundle here.
            mOutputUri = savedInstanceState.getParcelable("state.CameraActivity.output_uri");
        }

        // Added only when no fragment with this tag exists, so a recreated activity does not put a
        // second camera fragment over the one the fragment manager restored.
        if (getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()) == null) {
            if (!actionBar.isShowing()) {
                actionBar.show();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(mCameraID, mFlashMode, mShowGrid, mShowTutorial), CameraFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar navigation icon arrives as android.R.id.home and acts as back.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mShowTutorial is not stored.
        outState.putInt("state.CameraActivity.camera_id", mCameraID);
        outState.putParcelable("state.CameraActivity.output_uri", mOutputUri);
        outState.putString("state.CameraActivity.flash_mode", mFlashMode);
        outState.putBoolean("state.CameraActivity.show_grid", mShowGrid);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // super pops the result fragment off the back stack first. If the camera fragment is then
        // found, the action bar hidden for the result screen is shown again.
        super.onBackPressed();
        if ((getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()) != null)) {
            if (!actionBar.isShowing()) {
                actionBar.show();
            }
        }
    }

    @Override
    public void onFilterChanged(String itemText) {
        // The toolbar title shows the text the listener reports for the current filter.
        toolbarTitle.setText(itemText);
    }

    @Override
    public void onShowResultPicture(byte[] cachebytes, int rotation, ImageParameters mImageParams, GPUImageFilterTools.FilterType filterType) {
        // Skipped while a result fragment is already present, so repeated callbacks do not add a
        // second one; addToBackStack lets back return to the camera fragment.
        if ((getSupportFragmentManager().findFragmentByTag(ResultFragment.class.getName()) == null)) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container,
                    ResultFragment.newInstance(cachebytes, rotation, mImageParams, filterType),
                    ResultFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onSavePicture(Bitmap bitmap) {

        int dim;

        // dim is the shorter side, so a 1080x1920 bitmap becomes a centred 1080x1080 square.
        // OPTIONS_RECYCLE_INPUT recycles the input bitmap, so the caller must not use it
        // afterwards.
        if (bitmap.getHeight() > bitmap.getWidth()) {
            dim = bitmap.getWidth();
        } else {
            dim = bitmap.getHeight();
        }
        Bitmap bmResult = ThumbnailUtils.extractThumbnail(bitmap, dim, dim, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Encoded at JPEG quality 100 into memory, then written in one call; the finally
            // closes the stream even if the write throws.
            bmResult.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            FileOutputStream fos = new FileOutputStream(mOutputUri.getPath());
            try {
                fos.write(bytes.toByteArray());
            } finally {
                fos.close();
            }
            // Success returns RESULT_OK with the URI under EXTRA_OUTPUT_URI.
            setResultUri(mOutputUri);
            finish();
        } catch (IOException e) {
            // Failure returns result code 64 with the exception under EXTRA_ERROR.
            setResultException(e);
            finish();
        }
        // finish() does not end this method, so the media scanner broadcast runs after both
        // success and failure.
        Intent iScanFile = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        iScanFile.setData(mOutputUri);
        sendBroadcast(iScanFile);
    }

    @Override
    public void onCancelResult(View button) {
        // Cancel on the result screen behaves like back and returns to the camera.
        onBackPressed();
    }

    private void setResultUri(Uri uri) {
        setResult(RESULT_OK, new Intent().putExtra(VelderexCamera.EXTRA_OUTPUT_URI, uri));
    }

    private void setResultException(Throwable throwable) {
        setResult(64, new Intent().putExtra(VelderexCamera.EXTRA_ERROR, throwable));
    }
}
