/*
 * Writes each given Float to whiten on the processor the shared holder points at when the call
 * runs.
 */
package com.beldelin.tea.mobile.livekitmeeting

import kotlin.jvm.internal.Ref

class BeautyWhitenSetter(
    private val b: Ref.ObjectRef<BeautyVideoProcessor>
) : (Float) -> Unit { override fun invoke(p1: Float) { b.element.whiten = p1 } }
