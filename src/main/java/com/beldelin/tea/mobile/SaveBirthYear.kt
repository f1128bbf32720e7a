/*
 * Saves opts[which] under the birthYear key; which must be a valid index.
 */
package com.beldelin.tea.mobile

fun saveBirthYear(activity: MSettingsActivity, opts: Array<String>, which: Int) {
    activity.saveSimp("birthYear", opts[which])
}
