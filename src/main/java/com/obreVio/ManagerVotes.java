package com.obreVio;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks the package that holds the chosen voice set.
 */
public class ManagerVotes {

    // true, если пакет с голосами установлен
    public boolean onVotePackage(String packageVotes, Context context) {
        try {
            // Flags 0 asks for no extra details, since only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageVotes, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
