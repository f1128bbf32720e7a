/*
 * Returns UI strings by key from two fixed tables. The English table is chosen when the default
 * locale's language starts with "en", and the Chinese table otherwise. The locale is read on every
 * call, so a locale change takes effect at the next lookup. Unknown keys come back unchanged, a
 * null key gives an empty string, and the vararg overload fills numbered placeholders after the
 * lookup.
 */
package com.beldelin.tea.mobile.i18n

import java.util.Locale

/**
 * 极简国际化辅助类。
 * 纯 JVM 静态调用，无 Context 依赖。
 * 跟随系统 Locale：language 以 "en" 开头走英文，其他一律 fallback 中文。
 */
object Str {

    /**
     * Also serves every non-English locale. Both tables hold the same keys, so a key added to only
     * one table shows as the raw key in the other language.
     */
    private val zh: HashMap<String, String> = hashMapOf(
        "chat.cleared" to "已清空",
        "chat.recall" to "撤回",
        "chat.copied" to "已复制",
        "chat.unfav" to "取消收藏",
        "chat.close" to "关闭",
        "chat.clear_history" to "🗑 清空聊天记录",
        "chat.chat_files" to "🗂 聊天文件",
        "chat.pin_chat" to "🔝 置顶聊天",
        "chat.members" to "👥 聊天成员",
        "chat.group_admin" to "⚙️ 群管理",
        "chat.copy" to "📋 复制",
        "chat.favorite" to "⭐ 收藏",
        "chat.confirm_action" to "确认",
        "chat.report" to "🚩 投诉",
        "chat.tea_guest" to "茶客",
        "chat.save_to_space" to "💾 保存到影像空间",
        "chat.chinese" to "中文",
        "chat.pay_password_hint" to "请输入支付密码",
        "chat.voice_to_text" to "🎙️ 转文字",
        "chat.my_favorites" to "⭐ 我的收藏",
        "chat.red_packet_tag" to "[红包]",
        "chat.support" to "支持",
        "chat.not_support" to "不支持",
        "chat.gift" to "🎁",
        "chat.pay_confirm" to "支付确认",
        "chat.pay_confirm_msg" to "请输入支付密码以确认操作",
        "chat.cancel" to "取消",
        "chat.confirm" to "确定",
        "chat.delete" to "删除",
        "chat.send" to "发送",
        "chat.forward" to "转发",
        "chat.save_local" to "保存到本地",
        "chat.open_other" to "用其他应用打开",
        "chat.file" to "文件",
        "chat.image" to "图片",
        "chat.video" to "视频",
        "chat.voice" to "语音",
        "chat.location" to "位置",
        "chat.unpinned" to "已取消置顶",
        "chat.channel_not_ready" to "频道未就绪",
        "chat.cannot_record" to "无法录音",
        "chat.nothing_to_fav" to "无可收藏的内容",
        "chat.vote_confirm" to "投票确认？",
        "chat.no_map_app" to "未找到可用的地图App，请先安装高德地图",
        "chat.voice_play_failed" to "语音播放失败",
        "chat.recognizing" to "识别中…",
        "chat.no_text_to_translate" to "无可翻译的文本"
    )

    /**
     * Used only when isEnglish is true. Most entries drop the emoji prefixes that the Chinese
     * labels carry, for example "Clear chat history".
     */
    private val en: HashMap<String, String> = hashMapOf(
        "chat.cleared" to "Cleared",
        "chat.recall" to "Recall",
        "chat.copied" to "Copied",
        "chat.unfav" to "Remove from saved",
        "chat.close" to "Close",
        "chat.clear_history" to "Clear chat history",
        "chat.chat_files" to "Chat files",
        "chat.pin_chat" to "Pin chat",
        "chat.members" to "Members",
        "chat.group_admin" to "Group settings",
        "chat.copy" to "Copy",
        "chat.favorite" to "Save",
        "chat.confirm_action" to "Confirm",
        "chat.report" to "Report",
        "chat.tea_guest" to "Tea guest",
        "chat.save_to_space" to "Save to space",
        "chat.chinese" to "Chinese",
        "chat.pay_password_hint" to "Enter payment password",
        "chat.voice_to_text" to "To text",
        "chat.my_favorites" to "My favourites",
        "chat.red_packet_tag" to "[Red packet]",
        "chat.support" to "Support",
        "chat.not_support" to "Not support",
        "chat.gift" to "🎁",
        "chat.pay_confirm" to "Confirm payment",
        "chat.pay_confirm_msg" to "Enter payment password to confirm",
        "chat.cancel" to "Cancel",
        "chat.confirm" to "OK",
        "chat.delete" to "Delete",
        "chat.send" to "Send",
        "chat.forward" to "Forward",
        "chat.save_local" to "Save to device",
        "chat.open_other" to "Open with another app",
        "chat.file" to "File",
        "chat.image" to "Photo",
        "chat.video" to "Video",
        "chat.voice" to "Voice",
        "chat.location" to "Location",
        "chat.unpinned" to "Unpinned",
        "chat.channel_not_ready" to "Channel not ready",
        "chat.cannot_record" to "Cannot record",
        "chat.nothing_to_fav" to "Nothing to save",
        "chat.vote_confirm" to "Confirm vote?",
        "chat.no_map_app" to "No map app found. Please install Amap first",
        "chat.voice_play_failed" to "Voice playback failed",
        "chat.recognizing" to "Recognizing...",
        "chat.no_text_to_translate" to "No text to translate"
    )

    private fun isEnglish(): Boolean = try {
        val loc = Locale.getDefault()
        // Compares a prefix of the language code, so "en" in any region qualifies; any exception
        // falls back to Chinese.
        loc?.language?.startsWith("en") == true
    } catch (t: Throwable) { false }

    @JvmStatic
    fun s(key: String?): String {
        if (key == null) return ""
        return try {
            val table = if (isEnglish()) en else zh
            // A missing key is returned itself, for example s("chat.unknown") gives
            // "chat.unknown", so the raw key is shown instead of an error.
            table[key] ?: key
        } catch (t: Throwable) { key }
    }

    /** 取译文后把 "{0}"、"{1}"… 依次替换为参数文本（null 替换为空串）。 */
    @JvmStatic
    fun s(key: String?, vararg args: Any?): String {
        var s = s(key)
        // Replacements run in order on the growing result, so an argument whose text contains
        // "{1}" is itself replaced by the next argument. For example "{0}" with args ("{1}", "x")
        // yields "x". With args (3, null), "{0}/{1}" yields "3/".
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a?.toString() ?: "") }
        return s
    }
}
