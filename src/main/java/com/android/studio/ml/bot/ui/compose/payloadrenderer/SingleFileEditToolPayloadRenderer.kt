/*
 * Renders one single-file edit tool call in the agent timeline and picks one of three layouts from
 * the step's status and the payload's diff info. Render chooses an error layout, a collapsible
 * diff preview or a one-line row. Each layout reads file display data from the controller's
 * fileInfoFlow and shares HeaderFileInfo for the file link and the change-count button.
 * getStatusText supplies every title, and the collapsed flag is remembered per step id.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.style.rememberToolLinkStyle
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.buildDiffSummaryAnnotatedString
import com.android.studio.ml.bot.ui.compose.timeline.messages.ExpandableWarningsList
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallContainer
import com.google.aiplugin.agents.toIcon
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project

import java.io.File

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Accepts only FileEditToolPayload payloads. The paired controller supplies the step, the file
 * info flow, navigation to a line and opening a diff view.
 */
class SingleFileEditToolPayloadRenderer : ToolPayloadRenderer<FileEditToolPayload<*>, SingleFileEditPayloadController> {

  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    // The star projection makes the check match a FileEditToolPayload with any type argument.
    return payload is FileEditToolPayload<*>
  }

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: FileEditToolPayload<*>,
  ): SingleFileEditPayloadController {
    // The controller is bound to the project, the step and the payload given here, and Render
    // later reads the step back from it.
    return SingleFileEditPayloadControllerImpl(project, step, payload)
  }

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(payload: FileEditToolPayload<*>, controller: SingleFileEditPayloadController) {
    val step = controller.step
    val diffInfo = payload.diffInfo

    // Early return if no diff and not in a final state (no need to render).
    if (diffInfo == null && !step.status.isFinalState) {
      return
    }

    val title = getStatusText(payload, step)
    // User rejection is left out on purpose, so a rejected proposal falls through to the diff or
    // single-line layout. Its title still comes from getStatusText, which shows the rejection
    // message.
    val isError =
      step.status.isFinalState &&
        step.response.executionStatus.isError &&
        step.response.executionStatus != ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
    // Keyed on step.id, so each tool call keeps its own collapsed flag, and every call starts
    // collapsed.
    var isCollapsed by rememberSaveable(step.id) { mutableStateOf(true) }

    // The error check comes first, so a failed step shows the error layout even when diffInfo is
    // present.
    if (isError) {
      EditFileErrorToolCall(payload, controller, title, isCollapsed, { isCollapsed = it })
    } else if (diffInfo != null) {
      EditFileWithDiffPreviewToolCall(payload, controller, title, isCollapsed, { isCollapsed = it })
    } else {
      // Reached only when diffInfo is null and the step is in a final state that is either a
      // success or a user rejection. Non-final steps without a diff already returned above.
      EditFileSingleLineToolCall(payload, controller, title)
    }
  }

  @Composable
  private fun EditFileErrorToolCall(
    payload: FileEditToolPayload<*>,
    controller: SingleFileEditPayloadController,
    title: String,
    collapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
  ) {
    val step = controller.step
    val fileInfo by controller.fileInfoFlow.collectAsState()
    // The name falls back from the controller's file info, to the payload's display name, to the
    // last segment of absolutePath.
    val displayFileName = fileInfo?.displayName ?: payload.displayFileName ?: File(payload.absolutePath).name

    SimpleToolCallUi(
      title = { isCollapsed ->
        ToolIconAndTitle(
          keyedIcon = KeyedIcon(AllIconsKeys.General.Error),
          title = title,
          collapsed = isCollapsed,
        )
      },
      collapsed = collapsed,
      onCollapsedChange = onCollapsedChange,
      after = {
        DisableSelection {
          // With no diffInfo, minus and plus are null, so HeaderFileInfo shows only the file link
          // and no diff button.
          HeaderFileInfo(
            displayFileName = displayFileName,
            fileIcon = fileInfo?.icon,
            minus = payload.diffInfo?.minus,
            plus = payload.diffInfo?.plus,
            onNavigate = { controller.navigateToPath(payload.firstEditLine) },
          )
        }
      },
      content = {
        val errorMessage = step.response.message ?: step.response.executionStatus.name
        Text(errorMessage, color = JewelTheme.Companion.globalColors.text.error)
      },
    )
  }

  @Composable
  private fun EditFileSingleLineToolCall(
    payload: FileEditToolPayload<*>,
    controller: SingleFileEditPayloadController,
    title: String,
  ) {
    val step = controller.step
    val fileInfo by controller.fileInfoFlow.collectAsState()
    val displayFileName = fileInfo?.displayName ?: payload.displayFileName ?: File(payload.absolutePath).name
    // Unlike the check in Render, this one does not exclude ERR_USER_REJECTED_PROPOSAL, so the
    // icon follows executionStatus.isError alone.
    val isError = step.status.isFinalState && step.response.executionStatus.isError

    ToolCallContainer(
      content = {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          val toolIcon =
            when {
              isError -> KeyedIcon(AllIconsKeys.General.Error)
              else -> payload.icon?.toIcon()?.icon ?: KeyedIcon(AllIconsKeys.Actions.Edit)
            }
          ToolIconAndTitle(
            keyedIcon = toolIcon,
            title = title,
            collapsed = false,
          )
          DisableSelection {
            HeaderFileInfo(
              displayFileName = displayFileName,
              fileIcon = fileInfo?.icon,
              minus = payload.diffInfo?.minus,
              plus = payload.diffInfo?.plus,
              onNavigate = { controller.navigateToPath(payload.firstEditLine) },
              modifier = Modifier.weight(1f),
            )
          }
        }
      },
    )
  }

  @Composable
  private fun EditFileWithDiffPreviewToolCall(
    payload: FileEditToolPayload<*>,
    controller: SingleFileEditPayloadController,
    title: String,
    collapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
  ) {
    // Render calls this only with a non-null diffInfo. Capturing it here also gives the diff-view
    // click handler a non-null value.
    val diffInfo = payload.diffInfo ?: return
    val fileInfo by controller.fileInfoFlow.collectAsState()
    val displayFileName = fileInfo?.displayName ?: payload.displayFileName ?: File(payload.absolutePath).name
    // Unlike the single-line layout, this layout never shows the error icon, because Render routes
    // errors elsewhere.
    val toolIcon = payload.icon?.toIcon()?.icon ?: KeyedIcon(AllIconsKeys.Actions.Edit)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
      SimpleToolCallUi(
        title = { isCollapsed ->
          ToolIconAndTitle(
            keyedIcon = toolIcon,
            title = title,
            collapsed = isCollapsed,
          )
        },
        collapsed = collapsed,
        onCollapsedChange = onCollapsedChange,
        after = {
          DisableSelection {
            HeaderFileInfo(
              displayFileName = displayFileName,
              fileIcon = fileInfo?.icon,
              minus = payload.diffInfo?.minus,
              plus = payload.diffInfo?.plus,
              onNavigate = { controller.navigateToPath(payload.firstEditLine) },
              onOpenDiffView = {
                val vFile = fileInfo?.virtualFile
                val before = diffInfo.before
                val after = diffInfo.after
                if (vFile != null && before != null && after != null) {
                  controller.openInDiffView(vFile, before, after)
                }
              },
            )
          }
        },
        content = {
          val scrollState = rememberScrollState()
          val adapter = rememberScrollbarAdapter(scrollState)
          val boxWidth = remember { mutableIntStateOf(0) }

          Box(
            modifier =
              Modifier.fillMaxWidth()
                .heightIn(max = 400.dp)
                .onSizeChanged { size -> boxWidth.intValue = size.width }
                .verticalScrollScrim(adapter, StudioBotComposeUi.Timeline.History.Message.BotResponse.background)
                .verticalScroll(scrollState)
                .horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
          ) {
            // The box above caps the preview at 400dp of height and scrolls on both axes, and the
            // scrim follows the vertical scroll. Its measured width is passed in as boxWidth, and
            // a null diffString is shown as an empty diff.
            MarkdownDiff(
              diffString = diffInfo.diffString ?: "",
              afterContent = diffInfo.after,
              isNewFile = payload.isNewFile,
              fileInfo = fileInfo,
              boxWidth = boxWidth,
            )
          }
        },
      )

      // Critic results section
      val criticResult = payload.criticResult
      // The critic section appears only when at least one of the introduced, fixed or
      // still-present lists has items. An all-empty result shows nothing.
      if (criticResult != null &&
        (criticResult.introduced.isNotEmpty() || criticResult.fixed.isNotEmpty() || criticResult.stillPresent.isNotEmpty())) {
        ExpandableWarningsList(
          headerText =
            criticResult.summaryText
              ?: CriticIssueSummaryUtils.getHeaderText(
                issuesAdded = criticResult.introduced,
                issuesFixed = criticResult.fixed,
                issuesStillExisting = criticResult.stillPresent,
                approvalStatus = UserApprovalProvider.ApprovalStatus.AutoApproved,
              ),
          issuesAdded = criticResult.introduced,
          issuesFixed = criticResult.fixed,
          issuesStillExisting = criticResult.stillPresent,
        )
      }
    }
  }

  @Composable
  private fun HeaderFileInfo(
    modifier: Modifier = Modifier,
    displayFileName: String,
    fileIcon: KnownIcon?,
    minus: Int?,
    plus: Int?,
    onNavigate: () -> Unit,
    onOpenDiffView: () -> Unit = {},
  ) {
    // Lays out the optional file icon, the clickable file name and the optional diff summary
    // button in one vertically centred row.
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Both the icon and its 4dp spacer are skipped when no icon is known yet, so the link starts
      // flush left.
      if (fileIcon != null) {
        KnownIcon(fileIcon, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
      }
      val linkStyle by rememberToolLinkStyle()
      // The 20dp minimum width keeps the link visible when a narrow row squeezes it.
      Link(
        displayFileName,
        onClick = onNavigate,
        modifier = Modifier.widthIn(min = 20.dp),
        textStyle = JewelTheme.typography.medium,
        style = linkStyle,
      )
      // The button needs both counts. For example, minus=3 and plus=10 become one annotated line
      // that is cut off with an ellipsis if it is too wide. Callers that omit onOpenDiffView get
      // the default no-op click.
      if (minus != null && plus != null) {
        Spacer(Modifier.width(5.dp))
        // The arguments are, in order, the click action, the "Open diff" tooltip, a fixed 20dp
        // height and the summary content.
        ActionButton(onOpenDiffView, { Text("Open diff") }, modifier = Modifier.height(20.dp)) {
          Text(
            buildDiffSummaryAnnotatedString(minus, plus),
            style = JewelTheme.typography.medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
        }
      }
    }
  }

  /**
   * Branch order matters: rejection, then final error, then the preparing, waiting and running
   * phases, and finally past-tense labels for every other status. isDeletion is checked before
   * isNewFile in each nested choice.
   */
  private fun getStatusText(payload: FileEditToolPayload<*>, step: ToolCallStep): String {
    val toolResponse = step.response
    // Comparing with true treats a null flag as false, so an unknown kind counts as an ordinary
    // edit.
    val isNewFile = payload.isNewFile == true
    val isDeletion = payload.isDeletion == true

    return when {
      // A rejection shows the response's own message when present, and otherwise falls back to the
      // generic error title.
      toolResponse.executionStatus == ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL ->
        toolResponse.message ?: SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.error.title")
      // An error status counts only once the step is final. A running step with an error status
      // still gets a phase label below.
      step.status.isFinalState && toolResponse.executionStatus.isError -> 
        SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.error.title")
      step.status == StepStatus.PREPARING -> 
        SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.initializing")
      // While waiting for the user, the title describes the proposed action: delete, create or
      // edit.
      step.status == StepStatus.WAITING_FOR_USER ->
        when {
          isDeletion -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeDelete")
          isNewFile -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeCreate")
          else -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeEdit")
        }
      step.status == StepStatus.RUNNING ->
        when {
          // The running labels are plain literals rather than bundle messages.
          isDeletion -> "Deleting"
          isNewFile -> "Creating"
          else -> "Editing"
        }
      else ->
        when {
          // This else branch covers every status not matched above, including a successful final
          // step, and gives past-tense labels.
          isDeletion -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.deleted")
          isNewFile -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.created")
          else -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edited")
        }
    }
  }
}
