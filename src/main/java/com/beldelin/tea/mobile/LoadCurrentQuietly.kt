/*
 * Calls loadCurrent and swallows any thrown exception, so callers never see its failures.
 */
package com.beldelin.tea.mobile

suspend fun MClanActivity.loadCurrentQuietly() { runCatching { loadCurrent() } }
