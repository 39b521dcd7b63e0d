/*
 * Points Logger at the application context when the process starts, so its file copy works from
 * then on.
 */
package fenmetor.apps.mapcel;

import android.app.Application;

import fenmetor.apps.mapcel.logic.Logger;

public class MapcelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init(this);
    }
}
