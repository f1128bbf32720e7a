/*
 * Delegates to uploadUri with the Uri and upType, returning its string result.
 */
package com.beldelin.tea.mobile.livekitmeeting

import android.net.Uri

internal suspend fun LiveKitMeetingActivity.resolveUploadUrl(uri: Uri, upType: Int): String =
    uploadUri(uri, upType)
