// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the states of its buttons and list rows.
package org.jetbrains.jewel.ui.component

import org.jetbrains.jewel.foundation.state.FocusableComponentState

/**
 * Holds the flags as five fields; Jewel's ButtonState is a value class that packs them into one
 * ULong state.
 */
class ButtonState(
  override val isEnabled: Boolean,
  override val isFocused: Boolean,
  override val isPressed: Boolean,
  override val isHovered: Boolean,
  override val isActive: Boolean,
) : FocusableComponentState {
  fun copy(
    enabled: Boolean = isEnabled,
    focused: Boolean = isFocused,
    pressed: Boolean = isPressed,
    hovered: Boolean = isHovered,
    active: Boolean = isActive,
  ): ButtonState = ButtonState(enabled, focused, pressed, hovered, active)

  private fun key() = listOf(isEnabled, isFocused, isPressed, isHovered, isActive)

  override fun equals(other: Any?): Boolean = other is ButtonState && other.key() == key()

  override fun hashCode(): Int = key().hashCode()

  companion object {
    fun of(
      enabled: Boolean = true,
      focused: Boolean = false,
      pressed: Boolean = false,
      hovered: Boolean = false,
      active: Boolean = true,
    ): ButtonState = ButtonState(enabled, focused, pressed, hovered, active)
  }
}

data class ListItemState(val isSelected: Boolean, val isActive: Boolean)
