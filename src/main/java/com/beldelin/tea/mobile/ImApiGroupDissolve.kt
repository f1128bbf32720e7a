package com.beldelin.tea.mobile

import org.json.JSONObject

/** POST /api/tea/family/group/dissolve {groupId}：解散家族群。 */
internal fun groupDissolveCall(token: String, groupId: String): JSONObject =
    famPostCall(token, "/api/tea/family/group/dissolve", JSONObject().put("groupId", groupId))
