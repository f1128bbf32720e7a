package com.beldelin.tea.mobile

// Auto-saves incoming private messages, ignoring failures
suspend fun MessageActivity.saveHistoryBody(list: MutableList<MessageActivity.Msg>) {
            // Any exception, including cancellation, is swallowed and never reaches the caller.
            runCatching { autoSaveIncomingPrivate(list) }
        }
