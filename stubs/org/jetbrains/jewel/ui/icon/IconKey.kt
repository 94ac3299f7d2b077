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

/** An IDE icon, with its classic-UI and new-UI resource paths. */
class IntelliJIconKey(val oldUiPath: String, val newUiPath: String, override val iconClass: Class<*>) : IconKey {
  override fun path(isNewUi: Boolean): String = if (isNewUi) newUiPath else oldUiPath

  override fun equals(other: Any?): Boolean =
    other is IntelliJIconKey && other.oldUiPath == oldUiPath && other.newUiPath == newUiPath && other.iconClass == iconClass

  override fun hashCode(): Int = (oldUiPath.hashCode() * 31 + newUiPath.hashCode()) * 31 + iconClass.hashCode()

  override fun toString(): String = "IntelliJIconKey($newUiPath)"
}
