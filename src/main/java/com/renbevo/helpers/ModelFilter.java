/*
 * Returns the class named by activities[0] only when the lowercased Build.MODEL equals a listed
 * model exactly (for example, "HTC One" matches "htc one"); any other model or an unknown class
 * name yields null.
 */
package com.renbevo.helpers;

import android.os.Build;

import java.util.ArrayList;

public class ModelFilter {

    public static Class<?> filterActivity(String[] activities) {
        ArrayList<String> models = new ArrayList<>();

        models.add("htc one");

        String device_name = Build.MODEL;
        device_name = device_name.toLowerCase();
        for (String model : models) {
            if (device_name.equals(model)) {
                try {
                    return Class.forName(activities[0]);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
