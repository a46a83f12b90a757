package com.NordeRel.RoboTransformer;

import android.app.Application;

import com.norderel.ysonetwork.NordeRel.YNManager;

// The app's Application: Android creates it at start, and it starts the SDK.
public class RoboTransformerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run at app start; StartTest expects this same instance in
        // YNManager.mInitApplication.
        YNManager.Initialize(this);
    }
}
