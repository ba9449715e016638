/*
 * Holds one flag on the application object, which outlives activity recreation; it starts false
 * and is read and written only through the getter and setter.
 */
package com.ixvoro.freevpn2021;

import android.app.Application;

/**
 * The application. It outlives the activity, so it tells the activity rebuilt after a manual
 * server update that the list has just been reloaded.
 */
public class AppHandler extends Application {

    private boolean serverListReloaded = false;

    public boolean isServerListReloaded() {
        return serverListReloaded;
    }

    public void setServerListReloaded(boolean serverListReloaded) {
        this.serverListReloaded = serverListReloaded;
    }
}
