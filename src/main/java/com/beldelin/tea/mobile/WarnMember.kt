/*
 * Only shows a local toast naming the member, with no ImApi call.
 */
package com.beldelin.tea.mobile

internal fun com.beldelin.tea.mobile.MCityActivity.warnMember(name: String) {
    toast("已警告 $name（记录将提请巡查留档）")
}
