/*
 * Streams the device's global audio output waveform to the JavaScript side through Cordova and
 * handles the record-audio and audio-settings permissions that capture needs. execute dispatches
 * four actions. Starting a recording keeps its callback open, and each waveform capture is turned
 * into floats and pushed down that callback. Stopping releases the Visualizer and sends a last,
 * non-kept result that ends the stream. A permission request parks its callback in
 * getPermissionCallbackContext until onRequestPermissionResult answers it. A non-null visualiser
 * means capture is running.
 */
package com.zallabex.audiocardplugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioCard extends CordovaPlugin implements Visualizer.OnDataCaptureListener {

    private static final int FS = 44100;	// [Hz] sample rate
    private static final int CAPTURE_SIZE = 2048;
    /**
     * One object is reused for every capture, so its "data" key is overwritten and the same
     * instance is resent each time.
     */
    private JSONObject data = new JSONObject();

    private Visualizer visualiser;
    private CallbackContext callbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("audioStartRecording")) {
            this.audioStartRecording(callbackContext);
            return true;
        }
		
        if (action.equals("audioStopRecording")) {
            // Read before stopVisualizer, which nulls the field, so the closing update is sent
            // only when a capture was actually running.
            boolean wasRecording = visualiser != null;
            this.stopVisualizer(callbackContext);
            if (wasRecording) {
                // A keepCallback of false ends the JavaScript stream. Clearing the field
                // afterwards makes late waveform callbacks drop their data.
                sendUpdate(new JSONObject(), false);
                this.callbackContext = null;
            }
            callbackContext.success(); // Thread-safe.
            return true;
        }

        if (action.equals("audioGetMicrophonePermission")) {
            if (!lacksPermissions()) {
            	PluginResult result = new PluginResult(PluginResult.Status.OK, true);	// Permission granted
            	callbackContext.sendPluginResult(result);
            } else {
                // Stored so that onRequestPermissionResult answers this call rather than the
                // streaming callback. NO_RESULT with keepCallback holds the JavaScript callback
                // open until the user responds.
                this.getPermissionCallbackContext = callbackContext;
                PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
                getMicPermission(RECORD_AUDIO);
            }
            return true;
        }

        // Unlike the get action, this only reports OK true or false and never prompts.
        if (action.equals("audioCheckMicrophonePermission")) {
            if (!lacksPermissions()) {
            	PluginResult result = new PluginResult(PluginResult.Status.OK, true);	// Permission granted
            	callbackContext.sendPluginResult(result);
            } else {
                PluginResult result = new PluginResult(PluginResult.Status.OK, false); // Permission denied
                callbackContext.sendPluginResult(result);
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Does nothing when no stream callback is open.
     */
    private void sendUpdate(JSONObject info, boolean keepCallback) {
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            result.setKeepCallback(keepCallback);
            this.callbackContext.sendPluginResult(result);
        }
    }
    
    private void audioStartRecording(CallbackContext callbackContext) {
    	this.callbackContext = callbackContext;
    	// The acknowledgement keeps the callback alive so later waveform updates arrive on the
    	// same JavaScript callback.
    	PluginResult result = new PluginResult(PluginResult.Status.OK, true);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        startVisualiser();
    }
	
	private void startVisualiser() {
    	try {
			//set up visualizer (session id is zero-Global audio output mix)  
			if (visualiser == null) {
				
			    // The null guard stops a repeated start from creating a second Visualizer. The
			    // capture flags request waveform data only, and the capture size is the largest
			    // the device supports.
			    visualiser = new Visualizer(0);
			    visualiser.setDataCaptureListener(this, Visualizer.getMaxCaptureRate(), true, false);
			    visualiser.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			    visualiser.setEnabled(true);
			    
			}
		} catch (Exception e) {
			// If the constructor or setup throws, the error goes to the stream callback and
			// visualiser may stay null.
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, INVALID_STATE_ERROR));
		}
    }
	
	protected void stopVisualizer(CallbackContext callbackContext) {
		try {
		    visualiser.setEnabled(false);
		    visualiser.release();
		    visualiser.setDataCaptureListener(null, 0, false, false);
		    // Nulled last, so the field becomes null only after every prior step succeeded.
		    visualiser = null;
		} catch (Exception e) {
			if (this.callbackContext != null)
				this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, INVALID_STATE_ERROR));
		}
	}

    
    @Override
	public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
			int samplingRate) {
		
	}
    

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
    	if(this.callbackContext != null) {
	        try {
	        	float[] dataEl = new float[bytes.length];
	        	// Each byte maps to 1 - |b|/128, e.g. 0 gives 1.0 and -128 gives 0.0.
	        	for (int i = 0; i < bytes.length; i++) {
	            	dataEl[i] = 1.0f - Math.abs(bytes[i]) / 128.0f;
	            }
	        	
	        	// The values travel as one string such as "[1.0, 0.5]" from Arrays.toString, so
	        	// the receiver must parse it. Exceptions are swallowed so that one bad frame does
	        	// not break the stream.
	        	data.put("data", Arrays.toString(dataEl));
	        	this.sendUpdate(data, true);
	        }
	        
	        catch (Exception e) {
	        }
    	}
    }
	
	
	/**
	 * Stops capture when the plugin is destroyed. The null check avoids a stop call with nothing
	 * to stop.
	 */
	public void onDestroy() {
		if (visualiser != null)
			this.stopVisualizer(this.callbackContext);
    }

    public void onReset() {
		if (visualiser != null)
			this.stopVisualizer(this.callbackContext);
    }
    
    public static final int INVALID_STATE_ERROR = 40;
    public static final int PERMISSION_DENIED_ERROR = 20;
    
    private CallbackContext getPermissionCallbackContext = null;
    
    public static int  RECORD_AUDIO = 0;
    /**
     * lacksPermissions returns true if either of these two permissions is missing.
     */
    public static String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS };
     
    protected void getMicPermission(int requestCode)
    {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }
    
    /**
     * Restarts capture from scratch by stopping any running Visualizer and then either starting a
     * new one or asking for permission again.
     */
    private void promptForRecord() {
        if (visualiser != null)
			this.stopVisualizer(this.callbackContext);
        if (!lacksPermissions())
            startVisualiser();
        else
            getMicPermission(RECORD_AUDIO);
    }
 
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException
    {
        // The first denied entry ends handling. With no pending permission call, error 20 goes to
        // the stream callback; otherwise the pending call gets OK false.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                if ( getPermissionCallbackContext == null ) {
                    this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                    return;
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, false);						// Permission denied
            	getPermissionCallbackContext.sendPluginResult(result);
            	return;
            }
        }
        
        // When every permission is granted and no permission call is pending, the request came
        // from recording, so capture is started.
        if ( getPermissionCallbackContext == null ) promptForRecord();
        else {
        	PluginResult result = new PluginResult(PluginResult.Status.OK, true);		// Permission granted
        	getPermissionCallbackContext.sendPluginResult(result);
        } 
    }

    private boolean lacksPermissions() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return true;
            }
        }
        return false;
    }

}
