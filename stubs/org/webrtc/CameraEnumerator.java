/*
 * Plain stand-in for WebRTC (org.webrtc), whose published library needs native code for phones that
 * cannot load on the JVM; camera, microphone and codecs are a device. Only the members the app calls.
 */
package org.webrtc;

/** Lists the cameras; the stand-in device has none. */
public interface CameraEnumerator {
    String[] getDeviceNames();
    boolean isFrontFacing(String deviceName);
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
