/*
 * Opens the file named by the url and name extras. Names with a common image extension are shown
 * full screen on black and close on a tap. Any other file is offered to a chooser of apps for
 * ACTION_VIEW, and the activity then finishes at once.
 */
package com.beldelin.tea.mobile.media

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import coil.load
import com.beldelin.tea.mobile.i18n.Str

/**
 * 内置媒体查看（MsgFileLabel.open 按类名启动，extras: url、name）：
 * 图片直接全屏显示，点一下关闭；其他文件交给系统里能打开它的应用。
 */
class MediaViewerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a url there is nothing to show, so the activity closes before setting any
        // content.
        val url = intent.getStringExtra("url") ?: run { finish(); return }
        val name = intent.getStringExtra("name").orEmpty().ifBlank { url.substringAfterLast("/") }
        // A name with no dot yields "", which matches no image extension and no MIME type;
        // lowercasing turns "a.PNG" into "png".
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")) {
            title = name
            val iv = ImageView(this).apply {
                setBackgroundColor(Color.BLACK)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = name
                setOnClickListener { finish() }
            }
            setContentView(iv)
            iv.load(url)
            return
        }
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
        try {
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime)
            startActivity(Intent.createChooser(view, Str.s("chat.open_other")))
        } catch (e: Throwable) {
            Toast.makeText(this, Str.s("chat.open_other") + ": " + name, Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
