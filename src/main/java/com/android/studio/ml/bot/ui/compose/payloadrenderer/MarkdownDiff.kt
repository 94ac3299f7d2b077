package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import com.android.tools.idea.studiobot.ToolFileInfo
import org.jetbrains.jewel.ui.component.Text

/**
 * The diff of an edit, one line each, added lines on green and removed ones on red; a new file
 * shows its whole text as added. Lines are at least [boxWidth] wide so their colour fills the box.
 */
@Composable
fun MarkdownDiff(
  diffString: String,
  afterContent: String?,
  isNewFile: Boolean,
  fileInfo: ToolFileInfo?,
  boxWidth: MutableIntState,
) {
  val lines = if (isNewFile && afterContent != null) afterContent.lines().map { "+$it" } else diffString.lines().filter { it.isNotEmpty() }
  val minWidth = with(LocalDensity.current) { boxWidth.intValue.toDp() }
  Column {
    lines.forEach { line ->
      val background =
        when {
          line.startsWith("+++") || line.startsWith("---") -> Color.Transparent
          line.startsWith("+") -> Color(0x3340C057)
          line.startsWith("-") -> Color(0x33E55765)
          else -> Color.Transparent
        }
      Text(line, fontFamily = FontFamily.Monospace, softWrap = false, modifier = Modifier.widthIn(min = minWidth).background(background))
    }
  }
}
