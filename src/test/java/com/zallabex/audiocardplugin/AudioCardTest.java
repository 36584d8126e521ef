/*
 * Tests of the AudioCard plugin that act as its JavaScript would: each test drives a CordovaHost
 * with actions and callback ids, then compares the result strings that the host recorded, in
 * order. Permissions come from the Robolectric activity shadow, either granted directly or given
 * as answers to the plugin's request. Waveforms reach the plugin through DeviceVisualizer.play,
 * which goes to whichever visualiser is capturing.
 */
package com.zallabex.audiocardplugin;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Visualizer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCardTest {

    private final CordovaHost host;

    /**
     * JUnit 4 makes a new instance for each test, so each test has its own host, activity and
     * results list.
     */
    public AudioCardTest() throws Exception {
        host = new CordovaHost();
    }

    private void grant() {
        shadowOf(host.activity).grantPermissions(AudioCard.permissions);
    }

    private void assertResults(String... expected) {
        // The whole list is compared, so an extra, missing or reordered result fails the test.
        assertEquals(Arrays.asList(expected), host.results);
    }

    @Test
    public void checksBothMicrophonePermissions() {
        host.exec("audioCheckMicrophonePermission", "a");
        // Granting only the first permission still gives false, so the check needs every
        // permission.
        shadowOf(host.activity).grantPermissions(AudioCard.permissions[0]);
        host.exec("audioCheckMicrophonePermission", "b");
        grant();
        host.exec("audioCheckMicrophonePermission", "c");
        assertResults("a: OK false", "b: OK false", "c: OK true");
    }

    @Test
    public void asksForMicrophonePermissions() throws Exception {
        host.exec("audioGetMicrophonePermission", "a");
        host.answerPermissionRequest(false);
        host.exec("audioGetMicrophonePermission", "b");
        assertArrayEquals(AudioCard.permissions, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        host.answerPermissionRequest(true);
        host.exec("audioGetMicrophonePermission", "c");
        // While a request is pending, each call answers NO_RESULT and keeps its callback; the
        // user's answer then completes it, and "c" gets true at once because nothing is left to
        // ask.
        assertResults("a: NO_RESULT \"No result\" kept", "a: OK false",
                "b: NO_RESULT \"No result\" kept", "b: OK true", "c: OK true");
    }

    @Test
    public void recordsTheOutputMixWaveform() {
        grant();
        host.exec("audioStartRecording", "r");
        byte[] capture = new byte[Visualizer.getCaptureSizeRange()[1]];
        // The expected data shows the mapping: byte 0 gives 1.0, -128 gives 0.0, and both 64 and
        // -64 give 0.5.
        capture[1] = -128;
        capture[2] = 64;
        capture[3] = -64;
        DeviceVisualizer.play(capture);
        assertEquals("r: OK true kept", host.results.get(0));
        assertTrue(host.results.get(1).startsWith("r: OK {\"data\":\"[1.0, 0.0, 0.5, 0.5, 1.0, "));
        assertTrue(host.results.get(1).endsWith(", 1.0]\"} kept"));
        // There is one value per byte of the largest capture size, and splitting n values on
        // commas gives n pieces.
        assertEquals(capture.length, host.results.get(1).split(",").length);
    }

    @Test
    public void stopClosesTheRecording() {
        host.exec("audioStopRecording", "a");
        grant();
        host.exec("audioStartRecording", "r");
        host.exec("audioStopRecording", "b");
        // Stopping before any start still answers OK; a stop after a start ends the held recording
        // callback with an empty object and no keep.
        assertResults("a: OK \"OK\"", "r: OK true kept", "r: OK {}", "b: OK \"OK\"");
    }

    @Test
    public void resetAndDestroyReleaseTheVisualiser() {
        grant();
        host.exec("audioStartRecording", "r");
        host.pluginManager.onReset();
        host.exec("audioStopRecording", "a");
        host.exec("audioStartRecording", "s");
        host.pluginManager.onDestroy();
        host.exec("audioStopRecording", "b");
        // With no visualiser left to stop, the held recording callback gets INVALID_STATE_ERROR.
        assertResults("r: OK true kept", "r: ERROR 40", "a: OK \"OK\"", "s: OK true kept", "s: ERROR 40", "b: OK \"OK\"");
    }

    @Test
    public void errorPaths() throws Exception {
        // An unknown action gets INVALID_ACTION, while a start reports OK and keeps its callback
        // before the failure arrives.
        host.exec("audioPlay", "x");
        host.exec("audioStartRecording", "r");	// no RECORD_AUDIO: the visualiser can't be made
        assertResults("x: INVALID_ACTION \"Invalid action\"", "r: OK true kept", "r: ERROR 40");
    }

    @Test
    public void permissionAnswerWithNoQueryHeld() throws Exception {
        grant();
        host.exec("audioStartRecording", "r");
        host.pluginManager.onReset();
        AudioCard plugin = (AudioCard) host.pluginManager.getPlugin("AudioCard");
        // No query is held after the reset, so this granted answer adds no result, and results[1]
        // is still the capture.
        plugin.onRequestPermissionResult(0, AudioCard.permissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Only the first byte is copied into the capture, so the rest read as 1.0.
        DeviceVisualizer.play(new byte[] {-128});
        plugin.onRequestPermissionResult(0, AudioCard.permissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(host.results.get(1).startsWith("r: OK {\"data\":\"[0.0, 1.0, "));
        assertEquals("r: ERROR 20", host.results.get(2));
    }
}
