/*
 * Static helper that passes a zip path and target location to AppStorage.unzip.
 */
package com.brilevio.android.util;

public class Unzip {

    public static void unzip(AppStorage storage, String zip, String location) {
        storage.unzip(zip, location);
    }

}
