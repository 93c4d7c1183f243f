package com.torbelio.wifi.ws;

import android.content.Context;

import com.torbelio.voice.mobile.base.api.ApiApplication;

import java.io.File;

/**
 * Paths and settings of the Wi-Fi transfer web service. Read after the application's onCreate has
 * set the app context (KsongApplication reads APP_DIR first).
 */
public class Constants {

    /** Working dir of the web service, ending with a separator: &lt;app files dir&gt;/ws/. */
    public static final String APP_DIR = appDir();

    private static String appDir() {
        Context ctx = ApiApplication.getApplication();
        File base = ctx.getExternalFilesDir(null);
        // No external storage mounted: the app's internal files dir.
        if (base == null) {
            base = ctx.getFilesDir();
        }
        return base.getPath() + File.separator + "ws" + File.separator;
    }

    public static class Config {

        /** Where the app copies its "ws" assets: the templates the server renders. */
        public static final String SERV_ROOT_DIR = APP_DIR + "root" + File.separator;

        /** Port the server listens on; pages show http://&lt;ip&gt;:PORT/. */
        public static int PORT = 8080;

        /** Address the server binds; null binds every interface (the phone's Wi-Fi one included). */
        public static String HOST = null;
    }
}
