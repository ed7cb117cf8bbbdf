/*
 * Shows the second registration screen, sending a screen-view event to the host when it is an
 * AuthActivity and then inflating the layout.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseRegisterFragment extends Fragment {

    public static ChooseRegisterFragment newInstance() {
        return new ChooseRegisterFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The event is sent on every view creation, so a recreated view reports the screen again.
        // A JSON error only skips the event, and the layout is still inflated.
        try {
            JSONObject props = new JSONObject();
            props.put("Screen Name", "Register Page 2");
            // The screen count comes from the app instance.
            props.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (this.getActivity() instanceof AuthActivity){
                ((AuthActivity)this.getActivity()).trackEvent("Screen", props, null);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return inflater.inflate(R.layout.fragment_choose_register, container, false);
    }
}
