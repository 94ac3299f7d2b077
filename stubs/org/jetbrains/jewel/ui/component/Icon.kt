// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the Icon composable.
// Icons load from the key's resource path (SVG or PNG); a key with no file gets a placeholder: a rounded square
// in a colour taken from the path, so different icons still look different.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.PainterHint
import org.jetbrains.jewel.ui.painter.hints.Badge

@Composable
fun Icon(
  key: IconKey,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  iconClass: Class<*> = key.iconClass,
  tint: Color = Color.Unspecified,
  hints: Array<out PainterHint> = emptyArray(),
) {
  val density = LocalDensity.current
  val painter = remember(key, iconClass, density) { loadIconPainter(key.path(), iconClass, density) }
  // Of the painter hints, only a Badge has an effect here, drawn as a dot in its colour; every
  // other hint is ignored. Jewel passes all hints to its painter provider, which can use them to
  // swap, resize or restyle the icon.
  val badge = hints.filterIsInstance<Badge>().firstOrNull()
  val sized = painter.intrinsicSize.let { s ->
    if (s.isSpecified() && s.width > 0f) with(density) { Modifier.size(s.width.toDp(), s.height.toDp()) } else Modifier.size(16.dp)
  }
  Image(
    painter = if (badge == null) painter else BadgedPainter(painter, badge.color),
    contentDescription = contentDescription,
    modifier = modifier.then(sized),
    colorFilter = if (tint.isSpecified()) ColorFilter.tint(tint) else null,
  )
}

private fun Color.isSpecified() = this != Color.Unspecified

private fun Size.isSpecified() = this != Size.Unspecified

private val painterCache = java.util.concurrent.ConcurrentHashMap<Pair<String, Float>, Painter>()

internal fun loadIconPainter(path: String, iconClass: Class<*>, density: Density): Painter =
  painterCache.getOrPut(path to density.density) {
    val loader = iconClass.classLoader ?: ClassLoader.getSystemClassLoader()
    val stream = loader.getResourceAsStream(path.removePrefix("/"))
    stream?.use {
      runCatching {
        if (path.endsWith(".svg")) loadSvgPainter(it, density) else BitmapPainter(loadImageBitmap(it))
      }.getOrNull()
    } ?: PlaceholderIconPainter(path)
  }

/** A rounded square whose colour is derived from the icon path; status icons get their usual colours. */
private class PlaceholderIconPainter(path: String) : Painter() {
  private val color = statusColor(path.substringAfterLast('/').lowercase())
    ?: Color(java.awt.Color.HSBtoRGB((path.hashCode() and 0xFFFF) / 65535f, 0.55f, 0.8f))

  private fun statusColor(name: String): Color? =
    when {
      "error" in name -> Color(0xFFDB3B4B)
      "warning" in name -> Color(0xFFE2A53A)
      "information" in name -> Color(0xFF3574F0)
      "passed" in name || "success" in name || "inspectionsok" in name || "checked" in name -> Color(0xFF369650)
      else -> null
    }
  override val intrinsicSize: Size get() = Size.Unspecified

  override fun DrawScope.onDraw() {
    val inset = size.minDimension * 0.125f
    drawRoundRect(
      color = color,
      topLeft = Offset(inset, inset),
      size = Size(size.width - 2 * inset, size.height - 2 * inset),
      cornerRadius = CornerRadius(size.minDimension * 0.2f),
    )
  }
}

/** Paints the icon and a coloured dot on its top-right corner. */
private class BadgedPainter(private val inner: Painter, private val badge: Color) : Painter() {
  override val intrinsicSize: Size get() = inner.intrinsicSize

  override fun DrawScope.onDraw() {
    with(inner) { draw(size) }
    val r = size.minDimension * 0.2f
    drawCircle(badge, radius = r, center = Offset(size.width - r, r))
  }
}
