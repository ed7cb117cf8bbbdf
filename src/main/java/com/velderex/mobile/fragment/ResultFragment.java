/*
 * Shows a captured picture and lets the host keep or discard it. The JPEG-style byte data,
 * rotation, layout parameters and filter are packed into the fragment arguments by newInstance and
 * read back in onCreate. When the view is created, the bytes are decoded, rotated and run through
 * a GPUImage filter, and a cover view is sized to the preview. Cancel and save taps are forwarded
 * to the host's VelderexCameraListener, which is held only between attach and detach.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velderex.mobile.R;
import com.velderex.mobile.callback.VelderexCameraListener;
import com.velderex.mobile.utils.BitmapUtils;
import com.velderex.mobile.utils.ImageParameters;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools.FilterType;

public class ResultFragment extends Fragment {

    /**
     * Read back from the arguments in onCreate, so they are restored when the system recreates the
     * fragment.
     */
    private byte[] mBitmapData;
    private int mRotation;
    private ImageParameters mImageParameters;
    private FilterType mSelectedFilter;
    private VelderexCameraListener mVelderexCameraListener = null;

    /**
     * The keys must match those read in onCreate. The filter travels as a Serializable and the
     * image parameters as a Parcelable.
     */
    public static ResultFragment newInstance(byte[] bitmapData, int rotation,
            ImageParameters imageParameters, FilterType selectedFilter) {
        Bundle args = new Bundle();
        args.putByteArray("args.ResultFragment.bitmap_data", bitmapData);
        args.putInt("args.ResultFragment.image_rotation", rotation);
        args.putParcelable("args.ResultFragment.image_parameters", imageParameters);
        args.putSerializable("args.ResultFragment.image_filter",
                selectedFilter);
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VelderexCameraListener, otherwise attaching fails with
        // ClassCastException. A context that is not an Activity also fails at this cast.
        Activity activity = (Activity) context;
        if (activity instanceof VelderexCameraListener) {
            mVelderexCameraListener = (VelderexCameraListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement VelderexCameraListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Requires creation through newInstance; without arguments, getArguments returns null and
        // this line throws.
        mBitmapData = bundle.getByteArray("args.ResultFragment.bitmap_data");
        mRotation = bundle.getInt("args.ResultFragment.image_rotation");
        mImageParameters = bundle.getParcelable("args.ResultFragment.image_parameters");
        mSelectedFilter = (FilterType) bundle.getSerializable("args.ResultFragment.image_filter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Final so the save listener can read the filtered bitmap after rotatePicture has set it.
        final ImageView picturePreview = (ImageView) view.findViewById(R.id.picture_preview);

        // Decode
        rotatePicture(mRotation, mBitmapData, mSelectedFilter, picturePreview);


        // Resize preview top and bottom cover
        mImageParameters.mIsPortrait =
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        final View coverView = view.findViewById(R.id.cover);

        // Portrait sets the cover's height from mCoverHeight, landscape its width from
        // mCoverWidth. This happens before the first layout pass, so the changed params are used
        // when the view is first measured.
        if (mImageParameters.isPortrait()) {
            coverView.getLayoutParams().height = mImageParameters.mCoverHeight;
        } else {
            coverView.getLayoutParams().width = mImageParameters.mCoverWidth;
        }

        // ------------------------------------------------
        //	Cancel button
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVelderexCameraListener.onCancelResult(v);
            }
        });
        // ------------------------------------------------
        //	Save button
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast relies on rotatePicture having set a bitmap, so the saved image is the
                // filtered, rotated one.
                final Bitmap bitmap = ((BitmapDrawable) picturePreview.getDrawable()).getBitmap();
                mVelderexCameraListener.onSavePicture(bitmap);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference stops the detached fragment from holding on to the activity.
        if (mVelderexCameraListener != null) {
            mVelderexCameraListener = null;
        }
    }


    /**
     * Decodes the bytes, rotates when rotation is non-zero, then filters. For example, a 4000x3000
     * image rotated by 90 becomes 3000x4000 before filtering.
     */
    private void rotatePicture(int rotation, byte[] data, FilterType selectedFilter, ImageView targetImageView) {
        Bitmap bitmap = BitmapUtils.decodeBitmapFromByte(getActivity(), data);

        if (rotation != 0) {
            // Rotate
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // createBitmap shifts the rotated result so it fits the new bounds; false turns off
            // bilinear filtering.
            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            // Pre rotated bitmap is different from the original
            bitmap.recycle();

            bitmap = rotatedBitmap;
        }

        GPUImage mGPUImage = new GPUImage(getActivity());
        GPUImageFilter filter = null;
        // NORMAL still uses a plain GPUImageFilter, so every image goes through the same
        // getBitmapWithFilterApplied path.
        if (selectedFilter != FilterType.NORMAL)
            filter = GPUImageFilterTools.createFilterForType(getActivity(), selectedFilter);
        else
            filter = new GPUImageFilter();

        mGPUImage.setFilter(filter);
        mGPUImage.setImage(bitmap);
        // The filtered bitmap is rendered here, on the calling thread, and replaces the preview's
        // image.
        targetImageView.setImageBitmap(mGPUImage.getBitmapWithFilterApplied());
    }


}
