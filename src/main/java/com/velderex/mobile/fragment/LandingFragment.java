/*
 * One page of the first-run tour. It shows the register image for its position and reports a
 * "Screen" analytics event to a SplashActivity host. The event name is built from that position,
 * which newInstante stores in the arguments.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingFragment extends DefaultFragment {

    private ImageView photo;
    private int position;

    /**
     * Indexed by position, so the position must be in the range 0–4.
     */
    private int[] photos = new int[]{
            R.drawable.register_1,
            R.drawable.register_2,
            R.drawable.register_3,
            R.drawable.register_4,
            R.drawable.register_5
    };

    public static LandingFragment newInstante(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);

        LandingFragment frag = new LandingFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments, so the fragment must be created through newInstante; otherwise
        // getArguments returns null here.
        position = getArguments().getInt("position");
        return inflater.inflate(R.layout.fragment_landing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        photo = (ImageView) view.findViewById(R.id.img_photo);
        photo.setImageResource(photos[position]);

        JSONObject properties = null;
        try {
            properties = new JSONObject();

            String tag = "Register ";

            // The shown number is one-based. For example, position 2 gives "Register 3 - Video".
            tag += (position + 1) + " - ";
            switch (position){
                case 0: tag += "Collage"; break;
                case 1: tag += "Frame & Stickers"; break;
                case 2: tag += "Video"; break;
                case 3: tag += "Find New Friends"; break;
                case 4: tag += "Group"; break;
            }

            properties.put("Screen Name", tag);
            // The event is sent only when the host is SplashActivity; a JSON error is just logged.
            properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof SplashActivity)
                ((SplashActivity) getActivity()).trackEvent("Screen", properties, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
