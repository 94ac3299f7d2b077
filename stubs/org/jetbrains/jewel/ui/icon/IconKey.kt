// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): keys naming an icon resource.
package org.jetbrains.jewel.ui.icon

/** Names an icon: its resource path, looked up through [iconClass]'s class loader. */
interface IconKey {
  val iconClass: Class<*>

  fun path(isNewUi: Boolean = true): String
}

/** An icon at one resource path. */
class PathIconKey(private val path: String, override val iconClass: Class<*>) : IconKey {
  override fun path(isNewUi: Boolean): String = path

  override fun equals(other: Any?): Boolean = other is PathIconKey && other.path == path && other.iconClass == iconClass

  override fun hashCode(): Int = path.hashCode() * 31 + iconClass.hashCode()

  override fun toString(): String = "PathIconKey($path)"
}
