// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the interaction state shared by its components.
package org.jetbrains.jewel.foundation.state

interface FocusableComponentState {
  val isEnabled: Boolean
  val isFocused: Boolean
  val isHovered: Boolean
  val isPressed: Boolean
  val isActive: Boolean
}
