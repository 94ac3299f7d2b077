// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its inline banners (information, warning, error).
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The stub's banner colours are fixed background and border pairs, and the pair is chosen by
 * JewelTheme.isDark. Jewel reads these colours from the theme's inline banner style instead.
 */
private enum class BannerKind(val icon: IconKey, val light: Pair<Color, Color>, val dark: Pair<Color, Color>) {
  Information(AllIconsKeys.General.Information, Color(0xFFF5F8FE) to Color(0xFFC2D6FC), Color(0xFF25324D) to Color(0xFF35538F)),
  Warning(AllIconsKeys.General.Warning, Color(0xFFFFF6E5) to Color(0xFFFED277), Color(0xFF3D3223) to Color(0xFF5E4D33)),
  Error(AllIconsKeys.General.Error, Color(0xFFFFF7F7) to Color(0xFFFAD4D8), Color(0xFF402929) to Color(0xFF5E3838)),
}

@Composable
fun InlineInformationBanner(
  modifier: Modifier = Modifier,
  text: String? = null,
  title: String? = null,
  icon: (@Composable () -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  onLinkAction: ((BannerLinkActionScope) -> Unit)? = null,
  actions: (@Composable RowScope.() -> Unit)? = null,
  content: (@Composable () -> Unit)? = null,
) = BannerImpl(BannerKind.Information, modifier, text?.let { { Text(it) } } ?: content, title, icon, iconActions, onLinkAction, actions)

@Composable
fun InlineInformationBanner(text: @Composable () -> Unit, modifier: Modifier = Modifier) =
  BannerImpl(BannerKind.Information, modifier, text, null, null, null, null, null)

/** Another name for an information banner with a title and an actions row. */
@Composable
fun InformationInlineBanner(
  modifier: Modifier = Modifier,
  title: String? = null,
  icon: (@Composable () -> Unit)? = null,
  actions: (@Composable RowScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) = BannerImpl(BannerKind.Information, modifier, content, title, icon, null, null, actions)

@Composable
fun InlineWarningBanner(
  modifier: Modifier = Modifier,
  text: String? = null,
  title: String? = null,
  icon: (@Composable () -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  onLinkAction: ((BannerLinkActionScope) -> Unit)? = null,
  actions: (@Composable RowScope.() -> Unit)? = null,
  content: (@Composable () -> Unit)? = null,
) = BannerImpl(BannerKind.Warning, modifier, text?.let { { Text(it) } } ?: content, title, icon, iconActions, onLinkAction, actions)

@Composable
fun InlineErrorBanner(
  modifier: Modifier = Modifier,
  text: String? = null,
  title: String? = null,
  icon: (@Composable () -> Unit)? = null,
  iconActions: (BannerIconActionScope.() -> Unit)? = null,
  onLinkAction: ((BannerLinkActionScope) -> Any?)? = null,
  actions: (@Composable RowScope.() -> Unit)? = null,
  content: (@Composable () -> Unit)? = null,
) = BannerImpl(BannerKind.Error, modifier, text?.let { { Text(it) } } ?: content, title, icon, iconActions, onLinkAction, actions)

@Composable
private fun BannerImpl(
  kind: BannerKind,
  modifier: Modifier,
  content: (@Composable () -> Unit)?,
  title: String?,
  icon: (@Composable () -> Unit)?,
  iconActions: (BannerIconActionScope.() -> Unit)?,
  onLinkAction: ((BannerLinkActionScope) -> Any?)?,
  actions: (@Composable RowScope.() -> Unit)?,
) {
  val (background, border) = if (JewelTheme.isDark) kind.dark else kind.light
  val shape = RoundedCornerShape(8.dp)
  val iconScope = BannerIconActionScope().also { scope -> iconActions?.invoke(scope) }
  val linkScope = BannerLinkActionScope().also { scope -> onLinkAction?.invoke(scope) }
  Row(
    modifier.background(background, shape).border(1.dp, border, shape).padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Box(Modifier.padding(top = 1.dp)) { if (icon != null) icon() else Icon(kind.icon, contentDescription = null) }
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      if (title != null) Text(title, fontWeight = FontWeight.Bold)
      content?.invoke()
      if (linkScope.actions.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          linkScope.actions.forEach { Link(it.text, onClick = it.onClick) }
        }
      }
      if (actions != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
    iconScope.actions.forEach { action ->
      IconActionButton(
        key = action.icon,
        contentDescription = action.contentDescription,
        onClick = action.onClick,
        tooltip = action.tooltipText?.let { t -> { Text(t) } },
      )
    }
  }
}
