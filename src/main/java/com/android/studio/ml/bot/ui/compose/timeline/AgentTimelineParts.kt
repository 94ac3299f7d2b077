/*
 * Draws two kinds of agent timeline chunks: a tool call's card and a model's thought. ToolCallCard
 * reads the project's ToolCallApprovals and follows its pending calls as Compose state, so the
 * card is drawn again when a call enters or leaves that set. The card's last row is chosen in a
 * fixed order: the response if there is one, otherwise approval buttons while the call is pending,
 * otherwise a running label. ThoughtView turns a thinking chunk's sections into plain data for
 * ThoughtUi and treats an ActiveThought as the live one.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.agent.ToolAcceptButtons
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtSectionData
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtTags
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallApprovals
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallContainer
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The card of an agent's tool call in the timeline: the tool and its arguments, then its outcome; while
 * the call waits for the user's approval, its Accept, Reject and "accept all" buttons.
 */
@Composable
internal fun ToolCallCard(chunk: ComposeChunk.ToolCall<*>, project: Project, tag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall) {
  val approvals = ToolCallApprovals.getInstance(project)
  // Reading pending during composition ties this card to the set, so approving or rejecting a call
  // makes the buttons give way to "Running…" without any other trigger.
  val pending by approvals.pending.collectAsState()
  ToolCallContainer(Modifier.fillMaxWidth().testTag(tag.root)) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      ToolIconAndTitle(icon = AllIconsKeys.Actions.Edit, title = chunk.tool.name, collapsed = false)
      // Each argument shows only the first line of its value, cut to 80 characters: a value "a\nb"
      // shows as "name: a". With no arguments the string is empty and the next line draws nothing.
      val args = chunk.args.entries.joinToString(", ") { (name, value) -> "$name: ${value.toString().lineSequence().first().take(80)}" }
      if (args.isNotEmpty()) Text(args, color = JewelTheme.globalColors.text.info)
      val response = chunk.response
      when {
        // A response takes precedence over pending, so an answered call never shows buttons. The
        // status name is lowercased with underscores turned into spaces (A_B becomes "a b"),
        // followed by the first line of the text, cut to 120 characters.
        response != null -> Text(response.executionStatus.name.lowercase().replace('_', ' ') + ": " + response.text().lineSequence().firstOrNull().orEmpty().take(120))
        // Buttons appear only for a call whose id is pending; the auto-accept choice also passes
        // this call's id to approveAll.
        chunk.toolCallId in pending ->
          ToolAcceptButtons(
            onApprove = { approvals.approve(chunk.toolCallId) },
            onReject = { approvals.reject(chunk.toolCallId) },
            acceptVerbsTag = tag.acceptVerbs,
            modifier = Modifier.padding(top = 4.dp),
            onEnableAutoAccept = { approvals.approveAll(chunk.toolCallId) },
          )
        else -> Text("Running…", color = JewelTheme.globalColors.text.info)
      }
    }
  }
}

/** A model's thought: its sections, collapsed once the model stops thinking. */
@Composable
internal fun ThoughtView(chunk: ComposeChunk.Thinking, tags: ThoughtTags, onUrlClick: (String) -> Unit) {
  // The title lambda and isActive both check whether the chunk is an ActiveThought; each section's
  // text is read at its current value when composed.
  ThoughtUi(
    isActive = chunk is ComposeChunk.ActiveThought,
    title = { if (chunk is ComposeChunk.ActiveThought) "Thinking…" else "Thoughts" },
    sections = chunk.sections.map { ThoughtSectionData(it.header, it.text.value) },
    iconAndTitle = { collapsed, title -> ToolIconAndTitle(icon = AllIconsKeys.Actions.Edit, title = title, collapsed = collapsed) },
    onUrlClick = onUrlClick,
    tags = tags,
  )
}
