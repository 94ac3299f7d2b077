// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the key of an IDE icon, an icon named by its path.
package org.jetbrains.jewel.ui.icon

/** An IDE icon, with its classic-UI and new-UI resource paths (one path serves both when given alone). */
class IntelliJIconKey(val oldUiPath: String, val newUiPath: String, override val iconClass: Class<*>) : IconKey {
  constructor(path: String, iconClass: Class<*>) : this(path, path, iconClass)

  val path: String get() = newUiPath

  override fun path(isNewUi: Boolean): String = if (isNewUi) newUiPath else oldUiPath

  override fun equals(other: Any?): Boolean =
    other is IntelliJIconKey && other.oldUiPath == oldUiPath && other.newUiPath == newUiPath && other.iconClass == iconClass

  override fun hashCode(): Int = (oldUiPath.hashCode() * 31 + newUiPath.hashCode()) * 31 + iconClass.hashCode()

  override fun toString(): String = "IntelliJIconKey($newUiPath)"
}
