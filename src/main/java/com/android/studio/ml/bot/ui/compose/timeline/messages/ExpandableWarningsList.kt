/*
 * Shows a critic's findings after an edit as a collapsible list. A clickable header row with a
 * warning icon and a chevron flips a saved expanded flag. When the list is open, the added, fixed
 * and still-present issues each get a labelled group indented under the header, and each issue
 * shows its line number and message.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.tools.CriticIssue
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The critic's findings after an edit: [headerText], and a click shows the issues added, fixed and still there. */
@Composable
fun ExpandableWarningsList(
  headerText: String,
  issuesAdded: List<CriticIssue>,
  issuesFixed: List<CriticIssue>,
  issuesStillExisting: List<CriticIssue>,
) {
  // Kept with rememberSaveable, so the open or closed choice comes back when saved state is
  // restored. It starts closed.
  var expanded by rememberSaveable { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Row(Modifier.clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      Icon(AllIconsKeys.General.Warning, contentDescription = null, modifier = Modifier.size(16.dp))
      Text(headerText)
      Icon(if (expanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    if (expanded) {
      // Empty groups are dropped, so with only fixed issues just the Fixed label and its lines
      // appear. If all three lists are empty, nothing shows under the header.
      listOf("Introduced" to issuesAdded, "Fixed" to issuesFixed, "Still present" to issuesStillExisting)
        .filter { it.second.isNotEmpty() }
        .forEach { (label, issues) ->
          Text(label, color = JewelTheme.globalColors.text.info, modifier = Modifier.padding(start = 20.dp))
          issues.forEach { Text("Line ${it.line}: ${it.message}", modifier = Modifier.padding(start = 28.dp)) }
        }
    }
  }
}
