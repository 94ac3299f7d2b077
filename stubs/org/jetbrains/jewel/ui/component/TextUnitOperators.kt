// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its arithmetic on text sizes.
package org.jetbrains.jewel.ui.component

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp

/** Subtracts two sizes of the same unit (sp or em). */
operator fun TextUnit.minus(other: TextUnit): TextUnit {
  require(type == other.type) { "Cannot subtract $other from $this" }
  return if (isSp) (value - other.value).sp else TextUnit(value - other.value, TextUnitType.Em)
}
