package com.SelvoVan;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app's build: its activities and their titles.
 */
public final class BuildUtils {

    private BuildUtils() {
    }

    /**
     * The title (manifest label) of the activity at activityIndex of the activity's
     * getActivityClasses(), whose entries are class names relative to the package. When the index
     * names no activity, or the context is not an AndromoActivity, the app's label is returned.
     */
    public static String getActivityTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        if (context instanceof AndromoActivity && activityIndex >= 0) {
            String[] classes = ((AndromoActivity) context).getActivityClasses();
            if (activityIndex < classes.length) {
                ComponentName component = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[activityIndex]);
                try {
                    return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
                }
                catch (PackageManager.NameNotFoundException e) {
                    // not in the manifest: use the app label
                }
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
