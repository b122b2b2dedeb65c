/*
 * Fetches the Firebase messaging registration token and exposes it to Unity through one shared
 * plugin object. onCreate starts an asynchronous token request, and its result is written to the
 * "TOKEN_PREF" preferences under "token". getRegistrationToken reads that stored value and keeps
 * it in memory once it is non-empty. The token can therefore be empty until the request completes,
 * and onCreate must run first to set the context.
 */
package com.renbevo.plugins.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renbevo.plugins.UnityPlugin;
import com.unity3d.player.UnityPlayer;

/**
 * Implements remote notification functionality (backed by Firebase Cloud Messaging).  Obtains the
 * unique registration token for this player.
 */
public class RemoteNotificationPlugin extends UnityPlugin {    
	
    /**
     * Created lazily by instance(); the constructor is private, so every caller shares this
     * object.
     */
    private static RemoteNotificationPlugin instance = null;
    
    private Context context = null;
    
    // cached registration token
    private String token = "";
    
    private RemoteNotificationPlugin() {
    	
        super();
        
        TAG = "[ RemoteNotificationPlugin ]";
    }            
           
    @Override
    public void onCreate(Activity unityActivity, UnityPlayer player) {

        super.onCreate(unityActivity, player);
        
        context = getRootContext();
        
        // obtain registration token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            
        	@Override
            public void onComplete(Task<String> task) {
               
        		// On failure nothing is stored, so getRegistrationToken keeps returning "" or a
        		// token saved earlier.
        		if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    
                    return;
                }

                // Get the registration token
                String newToken = task.getResult();

                Log.d(TAG, "NewToken:" + newToken);

                // The listener only writes preferences and does not update the in-memory token, so
                // a token already cached stays in use for later calls.
                if(newToken != null && context != null){
                	
                    // Saving the token to shared preference
                    SharedPreferences pref = context.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("token", newToken);
                    editor.apply();
                }
            }
        });
    }
    
    public String getRegistrationToken() {
    	
        // make sure to return the last obtained token
        if(this.token != null && !this.token.isEmpty()){
        	
        	return this.token;
        }
        else if(context == null){
        	
        	return this.token;
        }
        
        // An empty stored value is not kept as a hit, so the preferences are read again on the
        // next call.
        this.token = context.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE).getString("token", "");
        
        return token;
    }
    
    public static RemoteNotificationPlugin instance() {
    	
        if(instance == null) {
        	
        	instance = new RemoteNotificationPlugin();
        }
        
        return instance;
    }
    
    @Override
    public void onPause() {
    }
    
    @Override
    public void onResume() {
    }
}
