// Stand-in for the device behind android.media.audiofx.Visualizer, over Robolectric's ShadowVisualizer: it reports
// a device's capture limits, refuses a visualiser to an app without RECORD_AUDIO as the audio server does, and plays
// a waveform that its caller gives to the visualiser that is capturing.
package com.zallabex.audiocardplugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {

    private static DeviceVisualizer capturing;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Fixed here; the real Visualizer returns the range that the device reports.
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;	// [mHz]
    }

    @Implementation
    protected int native_setup(Object visualizer, int audioSession, int[] id, Parcel attributionSource) {
        boolean allowed = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        return allowed ? Visualizer.SUCCESS : Visualizer.ERROR_NO_INIT;
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        capturing = enabled ? this : null;
        return super.native_setEnabled(enabled);
    }

    /** Plays the waveform to the visualiser that is capturing, as one capture of the capture size set on it. */
    public static void play(byte[] waveform) {
        capturing.setSource(new VisualizerSource() {
            @Override
            public int getWaveForm(byte[] capture) {
                System.arraycopy(waveform, 0, capture, 0, Math.min(waveform.length, capture.length));
                return Visualizer.SUCCESS;
            }
        });
        capturing.triggerDataCapture();
    }
}
