/*
 * Signs content with the key string and the mnemonic held in the reference, read at call time.
 */
package com.beldelin.tea.mobile

import kotlin.jvm.internal.Ref

internal class PublishSignLambda(
  private val encKey: String,
  private val mn: Ref.ObjectRef<String>,
  private val content: String,
) {
  suspend operator fun invoke(): String = IdentityCrypto.signWithMnemonic(encKey, mn.element, content)
}
