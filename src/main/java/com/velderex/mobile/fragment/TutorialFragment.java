/*
 * Shows one tutorial page. newInstance stores an image resource and a description in the
 * fragment's arguments. onCreateView reads them back, and onViewCreated binds them to the image
 * and text views. A tap anywhere on the page triggers the activity's back handling.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.R;

public class TutorialFragment extends DefaultFragment {

    private ImageView imgTutorial;
    private TextView txtTutorial;

    private int imageRes;
    private String description;

    /**
     * Values go through arguments rather than fields because the system keeps arguments when it
     * re-creates the fragment, so both survive recreation.
     */
    public static TutorialFragment newInstance(int image, String description){
        TutorialFragment fragment = new TutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("image", image);
        bundle.putString("description", description);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Bundle extras = this.getArguments();
        // getInt returns 0 when image is absent from the arguments.
        imageRes = extras.getInt("image");
        description = extras.getString("description");
        return inflater.inflate(2131493205, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        imgTutorial = (ImageView) view.findViewById(R.id.image);
        txtTutorial = (TextView) view.findViewById(R.id.text);

        imgTutorial.setImageResource(imageRes);
        txtTutorial.setText(description);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }


}
