/*
 * Plain stand-in for WebRTC (org.webrtc), whose published library needs native code for phones that
 * cannot load on the JVM; camera, microphone and codecs are a device. Only the members the app calls.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    void stopCapture();
    boolean isScreencast();
    void dispose();
}
