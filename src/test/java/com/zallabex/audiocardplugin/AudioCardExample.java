package com.zallabex.audiocardplugin;

import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: through the host, does what the app's page does and prints each result that comes back. */
@RunWith(RobolectricTestRunner.class)
public class AudioCardExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("audioCheckMicrophonePermission", "check");
        host.exec("audioGetMicrophonePermission", "ask");
        // Grants all that was asked; without RECORD_AUDIO the visualiser can't be made and
        // recording would end in ERROR 40.
        host.answerPermissionRequest(true);
        host.exec("audioStartRecording", "record");
        byte[] sine = new byte[Visualizer.getCaptureSizeRange()[1]];
        byte[] square = new byte[sine.length];
        for (int i = 0; i < sine.length; i++) {
            // A period of 32 samples at peak 127, so the 1024-sample largest capture holds 32
            // periods.
            sine[i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / 32));
            square[i] = (byte) (i % 32 < 16 ? 64 : -64);
        }
        DeviceVisualizer.play(sine);
        DeviceVisualizer.play(square);
        host.exec("audioStopRecording", "stop");
        host.pluginManager.onDestroy();	// the app's activity ends
        for (String result : host.results)
            System.out.println(result.replaceFirst("((?:[^,]*,){8})[^\\]]*", "$1 ..."));	// data cut after 8 values
    }
}
