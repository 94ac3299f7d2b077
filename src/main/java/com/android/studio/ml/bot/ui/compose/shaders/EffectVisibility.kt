package com.android.studio.ml.bot.ui.compose.shaders

/** Whether an animated effect (a pulsing border) shows. */
enum class EffectVisibility {
  Visible,
  Invisible;

  companion object {
    fun fromVisibility(visible: Boolean): EffectVisibility = if (visible) Visible else Invisible
  }
}
