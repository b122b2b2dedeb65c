/*
 * Publishes a page to the Firebase App Index and records the end of a view action for it.
 * IndexAndLogAction is the entry point: it builds an Indexable from the name, URL and description,
 * submits it to the index, then ends a view action for the same name and URL. The plugin is not
 * among those registered by ActivityHelper's constructor, so it gets lifecycle calls only if other
 * code adds it.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.unity3d.player.UnityPlayer;

public class AppIndexingPlugin extends UnityPlugin {

    private static AppIndexingPlugin instance;

    private AppIndexingPlugin() {
        TAG = "[ AppIndexingPlugin ]";
    }

    @Override
    public void onCreate(Activity unityActivity, UnityPlayer unityPlayer) {
        super.onCreate(unityActivity, unityPlayer);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The page is indexed before the view action is ended; the outcome of neither call is checked
     * here.
     */
    public void IndexAndLogAction(String name, String url, String description) {
        Log.d(TAG, String.format("IndexAndLogAction name:%s url:%s desc:%s", name, url, description));
        IndexAction(name, url, description);
        LogEndAction(name, url);
    }

    /**
     * Public so that a view can be ended on its own, without indexing the page again.
     */
    public void LogEndAction(String name, String url) {
        Action viewAction = Actions.newView(name, url);
        FirebaseUserActions.getInstance().end(viewAction);
    }

    private void IndexAction(String name, String url, String description) {
        Indexable indexResult = new Indexable.Builder()
                .setName(name)
                .setUrl(url)
                .setDescription(description)
                .build();
        FirebaseAppIndex.getInstance().update(indexResult);
    }

    public static AppIndexingPlugin instance() {
        if (instance == null) {
            instance = new AppIndexingPlugin();
        }
        return instance;
    }
}
