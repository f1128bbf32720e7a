/*
 * Plain stand-in for WebRTC (org.webrtc), whose published library needs native code for phones that
 * cannot load on the JVM; camera, microphone and codecs are a device. Only the members the app calls.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    MediaStream(String id) {}

    public boolean addTrack(AudioTrack track) { return track != null && audioTracks.add(track); }
    public boolean addTrack(VideoTrack track) { return track != null && videoTracks.add(track); }

    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
