/*
 * Builds the expected name of the main expansion file from the app's version code and package, and
 * returns the file's path only if it exists.
 */
package org.cocos2dx.lua;

import android.content.pm.PackageManager;

import java.io.File;

/**
 * Finds the app's main expansion (OBB) file that Google Play downloads beside the app.
 */
public class GoogleObbHelper {

    /** The main expansion file's absolute path when it is there, else "". */
    public static String callObb(AppActivity activity) {
        // A null directory gives "" at once.
        File obbDir = activity.getObbDir();
        if (obbDir == null) {
            return "";
        }
        try {
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // Version code 12 in package org.example.game, for example, gives
            // main.12.org.example.game.obb; a missing file or a directory of that name gives "".
            File mainFile = new File(obbDir, "main." + versionCode + "." + activity.getPackageName() + ".obb");
            return mainFile.isFile() ? mainFile.getAbsolutePath() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
