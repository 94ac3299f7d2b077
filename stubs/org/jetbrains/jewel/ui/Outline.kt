// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the validation outline of a control.
package org.jetbrains.jewel.ui

enum class Outline {
  None,
  Warning,
  Error,
}
