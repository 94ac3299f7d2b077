package com.android.studio.ml.bot.ui.compose

import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** An icon that Compose can draw, by its Jewel key. */
data class KeyedIcon(val key: IconKey) {
  val iconKey: IconKey
    get() = key
}

/** The Compose form of this element's icon (a file: its file type's), or null when it has none Compose can draw. */
fun com.intellij.psi.PsiElement.getKeyedIconOrNull(): KeyedIcon? =
  (getIcon(0) ?: (this as? com.intellij.psi.PsiFile)?.fileType?.icon)?.toKeyedIconOrNull(javaClass)

/**
 * The Compose form of a Swing icon that was loaded from a resource path, or null for icons drawn in code.
 */
fun Icon.toKeyedIconOrNull(iconClass: Class<*>): KeyedIcon? =
  (this as? javax.swing.ImageIcon)?.description?.takeIf { it.endsWith(".svg") || it.endsWith(".png") }?.let {
    KeyedIcon(IntelliJIconKey(it, iconClass))
  }
