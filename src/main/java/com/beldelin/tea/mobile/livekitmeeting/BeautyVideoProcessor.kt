/*
 * Applies a light beauty filter to camera frames and passes them to the sink. Each frame is
 * converted to I420, and each luma pixel is blended with the average of itself and its two
 * horizontal neighbours, scaled by `bright`, offset by `whiten`, clamped to 0..255, and written
 * into a newly allocated buffer. The chroma planes are copied without change. The settings are
 * volatile, so another thread can change them between frames. If disabled, if the conversion
 * returns null or if anything throws, the original frame is forwarded.
 */
package com.beldelin.tea.mobile.livekitmeeting

import java.nio.ByteBuffer

import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

/**
 * 简单美颜：在像素层做轻量滤波（横向 3-tap 平滑 + 磨皮 + 提亮 + 美白偏移）。
 * 只处理 Y 平面，UV 平面原样复制。
 */
class BeautyVideoProcessor : VideoProcessor {
    private var sink: VideoSink? = null

    @Volatile var smooth: Float = 0.45f
    @Volatile var whiten: Float = 0.2f
    @Volatile var bright: Float = 0.05f   // 亮度增量
    @Volatile var enabled: Boolean = true

    override fun setSink(sink: VideoSink?) { this.sink = sink }

    override fun onCapturerStarted(success: Boolean) {}
    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame) { onFrameCaptured(frame, null) }

    override fun onFrameCaptured(frame: VideoFrame, params: VideoProcessor.FrameAdaptationParameters?) {
        val out = sink ?: return
        if (!enabled) { out.onFrame(frame); return }
        var result: JavaI420Buffer? = null
        try {
            val src = frame.buffer.toI420() ?: run { out.onFrame(frame); return }
            val w = src.width; val h = src.height
            result = JavaI420Buffer.allocate(w, h)
            val sD: ByteBuffer = src.dataY; val dD: ByteBuffer = result.dataY
            val sStride = src.strideY; val dStride = result.strideY

            // Holds one source row as unsigned ints 0..255, because Kotlin bytes are signed.
            val row = IntArray(w)
            for (y in 0 until h) {
                val sOff = y * sStride
                // 缓存原行
                for (x in 0 until w) row[x] = sD[sOff + x].toInt() and 0xFF
                for (x in 0 until w) {
                    // At the edges the missing neighbour is replaced by the edge pixel itself, so
                    // when w is 1 all three taps read the same value.
                    val l = row[if (x > 0) x - 1 else 0]
                    val c = row[x]
                    val r = row[if (x < w - 1) x + 1 else w - 1]
                    val blur = (l + c + r) / 3
                    // 磨皮 + 亮度 + 美白偏移
                    var y2 = c * (1f - smooth) + blur * smooth
                    y2 *= (1f + bright)
                    y2 += whiten * 42f
                    if (y2 < 0) y2 = 0f
                    if (y2 > 255) y2 = 255f
                    // Writes use the destination stride, which is kept separate from the source
                    // stride.
                    dD.put(y * dStride + x, y2.toInt().toByte())
                }
            }
            // UV 非常轻量复制（不美化）
            val sU = src.dataU; val sV = src.dataV
            val dU = result.dataU; val dV = result.dataV
            val sUStride = src.strideU; val dUStride = result.strideU
            val sVStride = src.strideV; val dVStride = result.strideV
            // The chroma planes are half size, rounded up, so w=5 gives uvW=3.
            val uvW = (w + 1) / 2; val uvH = (h + 1) / 2
            for (y in 0 until uvH) {
                for (x in 0 until uvW) {
                    dU.put(y * dUStride + x, sU[y * sUStride + x])
                    dV.put(y * dVStride + x, sV[y * sVStride + x])
                }
            }
            // toI420() 返回的缓冲区需由调用方释放
            src.release()

            val outFrame = VideoFrame(result, frame.rotation, frame.timestampNs)
            out.onFrame(outFrame)
            // Drops this method's reference to `result`, which `outFrame` wraps.
            outFrame.release()
        } catch (_: Throwable) {
            // Frees the allocated output buffer, if there is one, before forwarding the unfiltered
            // frame.
            try { result?.release() } catch (_: Throwable) {}
            out.onFrame(frame)
        }
    }
}
