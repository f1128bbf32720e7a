/*
 * Polls a music generation task every three seconds. run checks the polling flag and counts the
 * attempt. It then queries the status endpoint on a new thread and moves to the UI thread to show
 * progress, completion or failure. On completion it stops polling, sets the new audio URL, shows
 * the player card and saves the work once, guarded by savedWork. The same instance reposts itself
 * through the activity's handler, so n accumulates and stops the rescheduling at 300 polls, about
 * fifteen minutes.
 */
package com.beldelin.tea.mobile.music

import android.view.View

/**
 * MusicActivity 的任务状态轮询：在后台线程查询生成任务状态，结果回到主线程更新界面；
 * 仍在轮询且未满 300 次时每 3 秒再查一次。
 */
internal class MusicActivityPollRunnable(
    private val musicActivity: MusicActivity,
) : Runnable {
    /**
     * Attempts since this instance was created; the elapsed time shown is n * 3 seconds, which
     * ignores request time.
     */
    var n: Int = 0

    override fun run() {
        if (!musicActivity.polling) return
        n++
        Thread {
            try {
                val data = musicActivity.httpGet("/api/music/task/status?taskId=" + musicActivity.currentTask).optJSONObject("data")
                val ch = if (data != null) data.optJSONArray("choices") else null
                // The status entry is the first element of data.choices when that array is
                // non-empty, otherwise data itself; the next line falls back to the status on data
                // when the entry has none.
                val c = if (ch != null && ch.length() > 0) ch.optJSONObject(0) else data
                var st = c?.optString("status")
                if (c == null || st.isNullOrEmpty()) st = data?.optString("status") ?: ""
                val st2 = st ?: ""
                val u = musicActivity.pickStr(c, "audio_url", "audioUrl", "url")

                musicActivity.runOnUiThread {
                    when (st2) {
                        "stream", "streaming", "running" ->
                            musicActivity.statusTv.text = "音潮谱曲中… 已 " + (n * 3) + "s"
                        "completed", "done", "succeeded" -> {
                            musicActivity.polling = false
                            musicActivity.stopFunnel()
                            val ti = musicActivity.pickStr(c, "title", "songName", "song_name", "name")
                            musicActivity.statusTv.text = "✅ 生成完成" + (if (ti.isNotEmpty()) "（《$ti》）" else "")
                            if (u.isNotEmpty()) {
                                musicActivity.releasePlayer()
                                musicActivity.playUrl = u
                                musicActivity.dlBtn.visibility = View.VISIBLE
                                val ly = musicActivity.pickStr(c, "lyrics", "lyric", "lyric_text", "text")
                                if (!ly.isBlank()) musicActivity.resultLyrics = ly
                                musicActivity.showPlayerCard(ti)
                                // A later poll that also reports completion will not save the work
                                // a second time.
                                if (!musicActivity.savedWork) {
                                    musicActivity.savedWork = true
                                    musicActivity.saveWork(if (ti.isNotEmpty()) ti else musicActivity.autoTitle(), u)
                                }
                            } else {
                                musicActivity.statusTv.text = "✅ 完成，但未返回音频地址"
                            }
                        }
                        "failed", "fail" -> {
                            musicActivity.polling = false
                            musicActivity.stopFunnel()
                            musicActivity.statusTv.text = "❌ 生成失败：" + (c?.optString("error") ?: "")
                        }
                        else -> musicActivity.statusTv.text = "排队中… 已 " + (n * 3) + "s"
                    }
                }
            } catch (_: Throwable) {
            }
            // Runs after both success and exception, so a failed request is simply retried three
            // seconds later, until n reaches 300.
            if (musicActivity.polling && n < 300) musicActivity.handler.postDelayed(this@MusicActivityPollRunnable, 3000)
        }.start()
    }
}
