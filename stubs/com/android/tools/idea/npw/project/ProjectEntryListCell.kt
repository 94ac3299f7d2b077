// Stands in for the Android plug-in's ProjectEntryListCell: a row of the new-project wizard's
// entry list (icon and title, highlighted when selected).
package com.android.tools.idea.npw.project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
fun ProjectEntryListCell(text: String, icon: IconKey, isSelected: Boolean, isFocused: Boolean) {
  val background = when {
    isSelected && isFocused -> Color(0xFF3574F0).copy(alpha = 0.35f)
    isSelected -> Color(0xFF3574F0).copy(alpha = 0.15f)
    else -> Color.Transparent
  }
  Row(Modifier.fillMaxWidth().background(background).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(key = icon, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text)
  }
}
