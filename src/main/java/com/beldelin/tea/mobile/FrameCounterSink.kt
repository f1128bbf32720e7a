/*
 * Increments a caller-supplied AtomicInteger once for every video frame delivered to this sink.
 */
package com.beldelin.tea.mobile

import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

// フレームカウンターシンク。受信したフレーム数をカウントする。
class FrameCounterSink(private val counter: AtomicInteger) : VideoSink {
    override fun onFrame(frame: VideoFrame?) { counter.incrementAndGet() }
}
