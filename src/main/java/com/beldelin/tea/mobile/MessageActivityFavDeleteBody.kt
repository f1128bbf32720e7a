package com.beldelin.tea.mobile

// Removes a favourite and refreshes the favourites list
suspend fun MessageActivity.favDeleteBody(id: String) {
            runCatching {
                ImApi.favDelete(token, id)
            }.onSuccess {
                toast("已取消收藏")
                // Runs only when the delete call did not throw; its result is not inspected.
                showFavList()
            }.onFailure { toast("操作失败") }
        }
