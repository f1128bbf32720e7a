/*
 * Holds one static helper that shows a short toast for meeting screens; the private constructor
 * stops instantiation.
 */
package com.beldelin.tea.mobile.nativemeeting;

import android.content.Context;
import android.widget.Toast;

/** 会议页的小工具。 */
public final class MeetingUi {
    private MeetingUi() {}

    public static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }
}
