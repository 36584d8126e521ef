// Stand-in for the app's Cordova activity and web view, whose WebView and JavaScript don't run under Robolectric.
// It joins Cordova's own classes as CordovaActivity does: CordovaInterfaceImpl over an activity, the plugins of
// src/main/res/xml/config.xml, a PluginManager; it keeps each PluginResult that would go to JavaScript.
package com.zallabex.audiocardplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.xmlpull.v1.XmlPullParser;

public class CordovaHost extends CordovaWebViewImpl {

    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final PluginManager pluginManager;
    /** Each result sent to JavaScript, as "callbackId: STATUS message", with " kept" when the callback stays open. */
    public final List<String> results = new ArrayList<>();

    public CordovaHost() throws Exception {
        super(null);
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(this, cordova, parser.getPluginEntries());
    }

    /** What cordova.exec(win, fail, "AudioCard", action, []) hands to the plugin manager. */
    public void exec(String action, String callbackId) {
        pluginManager.exec("AudioCard", action, callbackId, "[]");
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        // CordovaWebViewImpl passes the result on toward JavaScript; this only records it. The
        // status int is the Status ordinal, hence values().
        results.add(callbackId + ": " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()
                + (result.getKeepCallback() ? " kept" : ""));
    }

    /** Answers the activity's last permission request as a user who grants, or denies, all that it asks for. */
    public void answerPermissionRequest(boolean grant) throws JSONException {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grantResults = new int[request.requestedPermissions.length];
        Arrays.fill(grantResults, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant)
            shadowOf(activity).grantPermissions(request.requestedPermissions);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grantResults);
    }
}
