/*
 * Saves opts[which] under the gender key; which must be a valid index.
 */
package com.beldelin.tea.mobile

fun saveGender(activity: MSettingsActivity, opts: Array<String>, which: Int) {
    activity.saveSimp("gender", opts[which])
}
