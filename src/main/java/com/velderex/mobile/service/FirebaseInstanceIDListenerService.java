package com.velderex.mobile.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Hand the refreshed token over to the registration service.
        Intent intent = new Intent(this, RegistrationIntentService.class);

        // The intent carries no extras; the registration service is only told to run.
        RegistrationIntentService.enqueueWork(getApplicationContext(), intent);
    }
}
