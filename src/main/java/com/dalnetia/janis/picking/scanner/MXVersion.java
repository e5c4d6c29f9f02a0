/*
 * Reads the device's MX version from system properties by running getprop and reports whether it
 * is at least 5. The enterprise version property is tried when the first property is empty. The
 * parsed number is static, so once parsing succeeds it is not repeated in the process, while the
 * device name is read again on every construction.
 */
package com.dalnetia.janis.picking.scanner;

import android.util.Log;

import com.dalnetia.janis.picking.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MXVersion {

    private static final int CURRENT_EMDK_VERSION_FOR_MX = 5;

    private static MXVersion instance;
    /**
     * 0 means nothing has been parsed yet; it stays 0 when no version is found, so the next
     * construction tries again.
     */
    private static int mxVersionNumber = 0;

    public String device;

    public MXVersion() {
        device  = "";

        if (mxVersionNumber == 0) {
            String version = SystemProperties.read("ro.symbol.osx.version");

            if (Utils.isEmpty(version)) {
                version = SystemProperties.read("ro.motosln.enterprise.version");
            }

            takeMxVersionNumber(version);
        }

        device = SystemProperties.read("ro.product.device");
    }

    public static MXVersion getInstance() {
        if (instance == null) {
            instance = new MXVersion();
        }
        return instance;
    }

    private void takeMxVersionNumber(String version) {
        // Takes the number after a '_' or '.', some digits and a dot: "ABC_1.7.2" first matches
        // "_1.7", giving 7. No match leaves the value as it was.
        Pattern pattern = Pattern.compile("[_\\.]\\d+\\.(\\d+)");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            mxVersionNumber = Integer.valueOf(matcher.group(1));
        }
    }

    public boolean isMXversionForEMDK() {
        return mxVersionNumber >= CURRENT_EMDK_VERSION_FOR_MX;
    }

    private static class SystemProperties {
        private static String TAG = "MyApp";
        private static String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";

        public static String read(String key) {
            Process process = null;
            BufferedReader reader = null;
            try {
                // Error output is merged in, so a failing getprop can yield its error text. Only
                // the first line is read, and "" is returned when there is no output or on any
                // exception.
                process = new ProcessBuilder().command(new String[]{GETPROP_EXECUTABLE_PATH, key}).redirectErrorStream(true).start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                return line != null ? line : "";
            } catch (Exception e) {
                Log.e(TAG, "Failed to read System Property " + key, e);
                return "";
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }

                }

                if (process != null) {
                    process.destroy();
                }

            }
        }
    }
}
