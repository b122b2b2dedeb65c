/*
 * Parses a deep-link Uri into an identifier, an action taken from the URI host, and its query
 * parameters, and keeps a JSON string describing them for Unity. The constructor reads the
 * parameters first and then builds the JSON. setProcessed clears the action and parameters and
 * rebuilds the JSON, after which the action and parameter getters return empty strings. The manual
 * query-name parser is used only below API 11, where Uri has no getQueryParameterNames.
 */
package com.renbevo.plugins.deeplink;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeeplinkAction {

    private String identifier;
    private String action;
    /**
     * Holds comma-separated quoted "name":"value" pairs without braces; buildJson wraps them in
     * braces.
     */
    private String parameters;
    private String toJson;
    private String TAG;
    private boolean processed;

    public DeeplinkAction(Uri deeplinkUri, String identifier) {

        // initalize variables
        this.identifier = "";
        this.action = "";
        // Stays "{}" when the Uri is null, because the constructor returns before buildJson is
        // called.
        this.toJson = "{}";
        this.parameters = "";
        this.TAG = "AndroidDeeplinkAction";
        this.processed = false;

        // we need to have a deeplink uri to process
        if(deeplinkUri == null){
            Log.i(this.TAG, "DeeplinkUri was null");
            return;
        }

        // set identifier
        this.identifier = identifier;

        // store the deeplink host, click action
        this.action = deeplinkUri.getHost();

        // store any parameters as a simple a json string
        this.parameters = getQueryParameters(deeplinkUri);

        Log.i(this.TAG, "Identifier: " + this.identifier + " action: " + this.action + " parameters: " + this.parameters);

        // build the json representation of our deeplink action for Unity
        buildJson();
    }

    public String getIdentifier(){
        return this.identifier;
    }

    public String getAction(){

        if(this.processed){
            return "";
        }

        return this.action;
    }

    public String getParameters(){

        if(this.processed){
            return "";
        }
        return this.parameters;
    }

    public boolean isProcessed(){
        return this.processed;
    }

    public String getAsJson(){
        return this.toJson;
    }

    /**
     * Clears action and parameters whatever flag is passed, so passing false does not bring them
     * back; the JSON is rebuilt with the new flag.
     */
    public void setProcessed(boolean isProcessed){
        this.processed = isProcessed;
        this.action = "";
        this.parameters = "";
        buildJson();
    }

    private void buildJson(){

        this.toJson = String.format(
                "{\"identifier\":%s,\"action\":%s,\"parameters\":{%s},\"processed\": %b}", JSONObject.quote(this.identifier), JSONObject.quote(this.action), this.parameters, this.processed);

        Log.i(this.TAG, "buildJson: " + this.toJson);
    }


    private String getQueryParameters(Uri deeplinkUri){

        Set<String> queryParamNames = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            queryParamNames = deeplinkUri.getQueryParameterNames();
        } else {
            queryParamNames = getAndroidSdkTenQueryParameterNames(deeplinkUri);
        }

        StringBuffer parametersString = new StringBuffer();

        // When a name repeats in the query, it appears once in the set, and getQueryParameter
        // gives its first value.
        for (String queryParamName : queryParamNames) {
            String queryParam = deeplinkUri.getQueryParameter(queryParamName);
            parametersString.append(String.format("%s:%s,", JSONObject.quote(queryParamName), JSONObject.quote(queryParam)));
        }

        // ensure there are no trailing commas
        int len = parametersString.length();

        // Drops the comma left after the last pair; with no parameters the buffer is empty and
        // nothing is removed.
        if(len > 0){
            parametersString.deleteCharAt(len - 1);
        }

        return parametersString.toString();
    }


    @Override
    public String toString() {

        return String.format("DeeplinkAction: identifier=%s action=%s parameters=%s processed=%b", this.identifier, this.action, this.parameters, this.processed);
    }


    private Set<String> getAndroidSdkTenQueryParameterNames(Uri uri) {
        if (uri == null){
            throw new InvalidParameterException("Can't get parameter from a null Uri");
        }
        if (uri.isOpaque()){
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null)
            return Collections.emptySet();

        // A LinkedHashSet keeps names in query order and drops repeats.
        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // A name with no '=' before the next '&' ends at the '&'. Trace "a=1&b&c=2": names a,
            // then b (the '=' at 7 lies past end 5), then c; start reaches 10 and the loop stops.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start to end of name.
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }


}
