/*
 * Renders a checkbox whose label is Markdown instead of plain text. It wraps Jewel's CheckboxRow,
 * passing the checked state, styling and alignment through unchanged, and puts a Markdown
 * composable in the row's content slot.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.intellij.ide.BrowserUtil
import org.intellij.lang.annotations.Language
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.Outline
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.styling.CheckboxColors
import org.jetbrains.jewel.ui.component.styling.CheckboxIcons
import org.jetbrains.jewel.ui.component.styling.CheckboxMetrics
import org.jetbrains.jewel.ui.component.styling.LocalCheckboxStyle

/**
 * Colors, metrics, icons and text style default to the current LocalCheckboxStyle and
 * LocalTextStyle at the call site. The interaction source is remembered, so it survives
 * recomposition. By default, link clicks open the URL through BrowserUtil.browse, and onTextClick
 * is an empty lambda rather than null.
 */
@Composable
fun MarkdownCheckbox(
    @Language("Markdown") markdown: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    markdownModifier: Modifier = Modifier,
    markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
    enabled: Boolean = true,
    outline: Outline = Outline.None,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: CheckboxColors = LocalCheckboxStyle.current.colors,
    metrics: CheckboxMetrics = LocalCheckboxStyle.current.metrics,
    icons: CheckboxIcons = LocalCheckboxStyle.current.icons,
    textStyle: TextStyle = LocalTextStyle.current,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    onUrlClick: ((String) -> Unit)? = { url -> BrowserUtil.browse(url) },
    onTextClick: (() -> Unit)? = {},
) {
    // The component keeps no checked state of its own, so the caller must update checked from
    // onCheckedChange or the box will not appear to toggle. The modifier applies to the whole row,
    // while markdownModifier applies only to the Markdown label inside it.
    CheckboxRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        outline = outline,
        interactionSource = interactionSource,
        colors = colors,
        metrics = metrics,
        icons = icons,
        textStyle = textStyle,
        verticalAlignment = verticalAlignment,
        content = {
            Markdown(
                markdown = markdown,
                modifier = markdownModifier,
                resetDefaultStyles = false,
                onUrlClick = onUrlClick,
                onTextClick = onTextClick,
                markdownStyling = markdownStyling,
            )
        }
    )
}
