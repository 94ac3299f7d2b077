// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the orientation of dividers and bars.
package org.jetbrains.jewel.ui

enum class Orientation {
  Horizontal,
  Vertical,
}
