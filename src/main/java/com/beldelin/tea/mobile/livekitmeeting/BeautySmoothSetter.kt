/*
 * Writes each given Float to smooth on the processor the shared holder points at when the call
 * runs.
 */
package com.beldelin.tea.mobile.livekitmeeting

import kotlin.jvm.internal.Ref

class BeautySmoothSetter(
    private val b: Ref.ObjectRef<BeautyVideoProcessor>
) : (Float) -> Unit { override fun invoke(p1: Float) { b.element.smooth = p1 } }
