package com.dalnetia.janis.picking;

import android.app.Application;

import com.dalnetia.janis.picking.persistance.IDataAccessProxy;
import com.dalnetia.janis.picking.persistance.PrefDataAccessProxy;
import com.dalnetia.janis.picking.utils.JanisExceptionHandler;

/**
 * The application: reachable from anywhere through get(), it reports crashes and hands out the
 * store where in-progress orders are kept.
 */
public class JanisPickingApp extends Application {

    private static JanisPickingApp instance;

    private IDataAccessProxy dataAccessProxy;

    public static JanisPickingApp get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        JanisExceptionHandler.init();
    }

    /**
     * Built on first use, after the application exists, because the store reads its preferences
     * through get().
     */
    public IDataAccessProxy getDataAccessProxy() {
        if (dataAccessProxy == null) {
            dataAccessProxy = new PrefDataAccessProxy();
        }
        return dataAccessProxy;
    }
}
