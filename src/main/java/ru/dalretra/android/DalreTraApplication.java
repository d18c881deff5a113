package ru.dalretra.android;

import android.app.Application;

/**
 * The application named in the manifest. Everything else goes through the static DalreTra.
 */
public class DalreTraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DalreTra.onCreate(this);
    }
}
