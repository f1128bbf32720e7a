/*
 * Plain stand-in for LiveKit's copy of WebRTC (livekit.org.webrtc): a YUV 4:2:0 buffer in heap
 * memory, chroma planes half size rounded up.
 */
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer y, u, v;

    private JavaI420Buffer(int width, int height) {
        this.width = width; this.height = height;
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        y = ByteBuffer.allocate(width * height); u = ByteBuffer.allocate(cw * ch); v = ByteBuffer.allocate(cw * ch);
    }

    public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    /**
     * Does nothing in this stub, while the real buffer is reference counted and frees its memory
     * once the count reaches zero.
     */
    @Override public void release() {}
    @Override public ByteBuffer getDataY() { return y; }
    @Override public ByteBuffer getDataU() { return u; }
    @Override public ByteBuffer getDataV() { return v; }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
}
