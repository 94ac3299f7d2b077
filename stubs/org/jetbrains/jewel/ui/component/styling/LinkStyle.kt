// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the style of its links.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class LinkStyle(val colors: LinkColors, val metrics: LinkMetrics, val icons: LinkIcons, val underlineBehavior: LinkUnderlineBehavior)

class LinkColors(
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val contentVisited: Color,
)

class LinkMetrics(val focusHaloCornerSize: CornerSize, val textIconGap: Dp, val iconSize: DpSize)

/** The marks shown after external links and dropdown links. */
class LinkIcons(val externalLink: String, val dropdownChevron: String)

enum class LinkUnderlineBehavior {
  ShowAlways,
  ShowOnHover,
}
