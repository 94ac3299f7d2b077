// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the stroke alignment used by its borders and outlines.
package org.jetbrains.jewel.foundation

object Stroke {
  enum class Alignment {
    Inside,
    Center,
    Outside,
  }
}
