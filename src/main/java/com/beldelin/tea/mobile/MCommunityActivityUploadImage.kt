/*
 * Suspending entry point that passes the Uri to the activity's uploadOneImage.
 */
package com.beldelin.tea.mobile

import android.net.Uri

internal suspend fun MCommunityActivity.uploadImage(uri: Uri) { uploadOneImage(uri) }
