/*
 * Plain stand-in for WebRTC (org.webrtc), whose published library needs native code for phones that
 * cannot load on the JVM; camera, microphone and codecs are a device. Only the members the app calls.
 */
package org.webrtc;

import android.content.Context;

/** Camera2 cameras; the stand-in device has none. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}

    @Override public String[] getDeviceNames() { return new String[0]; }
    @Override public boolean isFrontFacing(String deviceName) { return false; }
    @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return null; }
}
