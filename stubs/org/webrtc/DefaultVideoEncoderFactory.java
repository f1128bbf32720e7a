/*
 * Plain stand-in for WebRTC (org.webrtc), whose published library needs native code for phones that
 * cannot load on the JVM; camera, microphone and codecs are a device. Only the members the app calls.
 */
package org.webrtc;

/** Hardware encoders; the stand-in device has no codecs. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
