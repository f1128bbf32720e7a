package com.beldelin.tea.mobile

import org.json.JSONObject

/** POST /api/tea/family/group/audit {groupId,uid,approve}：审核家族群申请。 */
internal fun groupApplyAuditCall(token: String, groupId: String, uid: String, approve: Boolean): JSONObject =
    famPostCall(token, "/api/tea/family/group/audit", JSONObject().put("groupId", groupId).put("uid", uid).put("approve", approve))
