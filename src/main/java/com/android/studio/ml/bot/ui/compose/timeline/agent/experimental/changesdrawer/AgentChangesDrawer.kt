/*
 * Renders a collapsible drawer for one trajectory that lists the files an agent changed and the
 * artifacts it produced. AgentChangesDrawer reads artifacts, changes and the collapsed flag from
 * AgentChangesDrawerState flows keyed by trajectoryId, and draws nothing when both lists are
 * empty. It then builds a header through HeaderRow and, when expanded, one ArtifactRow per
 * artifact and one FileChangeRow per change. Every click goes back to the state object, with
 * either the trajectory id or the single change. Local UI state is limited to remembered shortcut
 * texts, the effective selection and a per-row hover flag.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.minus
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

/**
 * Public entry point. trajectoryId picks which flows and callbacks of the state object are used,
 * and productBrandingProvider supplies every button label and tooltip label drawn here.
 */
@Composable
fun AgentChangesDrawer(
  trajectoryId: String,
  state: AgentChangesDrawerState,
  modifier: Modifier = Modifier,
  productBrandingProvider: ProductBrandingProvider = DefaultBrandingProviderFactory.forFirstParty(),
  ) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // collectAsState with no initial value reads the flow's current value at once, and each new
    // emission recomposes this drawer.
    val artifacts by state.artifactsFlow(trajectoryId).collectAsState()
    val changes by state.changesFlow(trajectoryId).collectAsState()

    // Column is inline, so this return leaves AgentChangesDrawer entirely. Only the empty outer
    // Column with the caller's modifier remains, without the header, the bottom divider or the
    // spacer.
    if (artifacts.isEmpty() && changes.isEmpty()) {
       return
    }

    val collapsed by state.collapsedFlow(trajectoryId).collectAsState()
    // With no keys, remember looks up the shortcut once while this drawer stays in composition. A
    // null lookup becomes an empty string, which is what the tooltips then show.
    val acceptAllShortcutText = remember { getActionShortcutText("sml.KeepAllChanges") ?: "" }
    val rejectAllShortcutText = remember { getActionShortcutText("sml.RevertAllChanges") ?: "" }

    // The bottom padding switches between 8dp when collapsed and 2dp when expanded, because the
    // expanded list brings its own bottom padding.
    Column(
      modifier = Modifier.fillMaxWidth().padding(
          start = 3.dp,
          top = 9.dp,
          end = 3.dp,
          bottom = if (collapsed) 8.dp else 2.dp
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      val artifactsCount = artifacts.size
      val changesCount = changes.size
      val isChangeReviewEnabled = state.isChangeReviewEnabled()

      HeaderRow(
        collapsed = collapsed,
        artifactsCount = artifactsCount,
        changesCount = changesCount,
        onCollapseClick = { state.setCollapsed(trajectoryId, !collapsed) },
        onAcceptAll = { state.acceptChangesForTrajectory(trajectoryId) },
        onRejectAll = { state.rollbackChangesForTrajectory(trajectoryId) },
        isChangeReviewEnabled = isChangeReviewEnabled,
        onLaunchChangeReview = { state.launchChangeReview(trajectoryId) },
        productBrandingProvider = productBrandingProvider,
        acceptAllShortcutText = acceptAllShortcutText,
        rejectAllShortcutText = rejectAllShortcutText
      )


      // Artifacts and Changes section
      AnimatedVisibility(
        visible = !collapsed && (changes.isNotEmpty() || artifacts.isNotEmpty()),
        enter = fadeIn(spring(stiffness = 3800f, dampingRatio = 1f)) +
               expandVertically(spring(stiffness = 1400f, dampingRatio = 0.9f), expandFrom = Alignment.Bottom),
        exit = fadeOut(spring(stiffness = 3800f, dampingRatio = 1f)) +
              shrinkVertically(spring(stiffness = 1400f, dampingRatio = 0.9f), shrinkTowards = Alignment.Bottom)
      ) {
        // The list grows with its content up to 354dp, and anything taller scrolls inside this
        // container.
        VerticallyScrollableContainer(
          modifier = Modifier
            .background(StudioBotComposeUi.Timeline.QueryBox.background)
            .testTag("chat.timeline.content.queryBox.ContextDrawer.root")
            .pointerHoverIcon(PointerIcon.Default)
            .heightIn(max = 354.dp)
        ) {
          Column(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ) {

            // Artifacts section
            if (artifacts.isNotEmpty()) {
              Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
              ) {
                Spacer(Modifier.width(8.dp))
                Text(
                  text = "Artifacts", color = JewelTheme.globalColors.text.info,
                  fontWeight = FontWeight.SemiBold,
                )
              }
              Spacer(Modifier.height(3.dp))
              // Every artifact gets the same documentation icon, and clicking its name passes that
              // artifact object to state.openArtifact.
              artifacts.forEach { artifact ->
                ArtifactRow(
                  icon = AllIconsKeys.Toolwindows.Documentation,
                  name = artifact.displayName,
                  path = artifact.path,
                  onClick = { state.openArtifact(artifact) }
                )
              }
            }

            // Files section
            if (changes.isNotEmpty()) {
              // The divider and the Files heading belong to this branch, so with artifacts only
              // there is no separator under the artifact list.
              Spacer(Modifier.height(2.dp))

              Divider(
                orientation = Orientation.Horizontal,
                modifier = Modifier.fillMaxWidth(),
                color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
                thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth
              )


              Spacer(Modifier.height(9.dp))

              Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
              ) {
                Spacer(Modifier.width(8.dp))
                Text(
                  text = "Files", color = JewelTheme.globalColors.text.info,
                  fontWeight = FontWeight.SemiBold,
                )
              }

              // Compute the effective selection: explicit selection must still exist in changes,
              // otherwise no row is selected.
              val explicitSelected = state.explicitSelectedChange
              // The result is recomputed only when the changes list or the explicit selection
              // changes. It uses identity (===), so a change that equals but is not the same
              // object as the selected one leaves no row selected, as happens when the list is
              // re-emitted with new instances.
              val effectiveSelectedChange = remember(changes, explicitSelected) {
                val explicit = state.explicitSelectedChange
                if (explicit != null && changes.any { it === explicit }) explicit else null
              }

              // The rows carry no key, so state remembered inside each FileChangeRow, such as the
              // hover flag and the shortcut texts, is tied to its position in the list and not to
              // the change.
              changes.forEach { change ->
                FileChangeRow(
                  change = change,
                  isSelected = change === effectiveSelectedChange,
                  onClick = { state.reviewChange(change) },
                  onRollback = {
                      change.updateChunks()
                      state.rollbackChange(change)
                  },
                  onAccept = { state.acceptChange(change) },
                  productBrandingProvider = productBrandingProvider,
                  keepShortcutText = remember { getActionShortcutText("sml.KeepChange") ?: "" },
                  revertShortcutText = remember { getActionShortcutText("sml.RevertChange") ?: "" },
                )
              }
            }
          }
        }
      }
    }

    // Bottom divider - always visible
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
      thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth
    )
    // The divider and this spacer sit outside the padded inner Column, so they span the full
    // width. They are drawn whether the drawer is collapsed or expanded.
    Spacer(Modifier.height(5.dp))
  }
}

/**
 * Header line with the collapse toggle, a summary of counts and, when there are file changes, the
 * bulk keep and revert buttons plus an optional review button.
 */
@Composable
private fun HeaderRow(
  collapsed: Boolean,
  artifactsCount: Int,
  changesCount: Int,
  onCollapseClick: () -> Unit,
  onAcceptAll: () -> Unit,
  onRejectAll: () -> Unit,
  isChangeReviewEnabled: Boolean,
  onLaunchChangeReview: () -> Unit,
  productBrandingProvider: ProductBrandingProvider,
  acceptAllShortcutText: String,
  rejectAllShortcutText: String,
) {
  // The icon shows the action a click would perform: expand while collapsed, collapse while
  // expanded.
  val expandCollapseIcon: IntelliJIconKey =
    if (collapsed) {
      AllIconsKeys.Actions.Expandall
    } else {
      AllIconsKeys.Actions.Collapseall
    }

  Row(
    modifier = Modifier.padding(vertical = 1.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Spacer(Modifier.width(6.dp))
    // weight(1f) makes the toggle claim all leftover width, which pushes the buttons to the right
    // edge. wrapContentWidth(Start) keeps the button itself at its natural size on the left of
    // that slot.
    IconButton(
      onClick = onCollapseClick,
      modifier = Modifier
        .testTag("chat.timeline.content.queryBox.ContextDrawer.collapseToggle")
        .pointerHoverIcon(PointerIcon.Default)
        .weight(1f)
        .wrapContentWidth(Alignment.Start)
    ) {
      Row(
        modifier = Modifier.padding(start = 6.dp, end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          key = expandCollapseIcon,
          contentDescription = null,
          modifier = Modifier
            .size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        // Builds the summary with singular and plural forms, e.g. 3 changes and 1 artifact give
        // "Changes (3 files, 1 artifact)", and 1 change with 0 artifacts gives "Changes (1 file)".
        // The comma appears only when both parts are present.
        val text = buildString {
          append("Changes (")
          if (changesCount > 0) {
              append("${changesCount} file")
              if (changesCount > 1) append("s")
          }
          if (artifactsCount > 0) {
              if (changesCount > 0) append(", ")
              append("${artifactsCount} artifact")
              if (artifactsCount > 1) append("s")
          }
          append(")")
        }

        // With softWrap off, a long summary stays on one line and is cut with an ellipsis.
        Text(
          text,
          modifier = Modifier.testTag("chat.timeline.content.queryBox.ContextDrawer.header"),
          color = JewelTheme.globalColors.text.info,
          fontSize = JewelTheme.typography.labelTextSize - 1.sp,
          overflow = TextOverflow.Ellipsis, softWrap = false
        )
      }
    }

    Spacer(Modifier.width(5.dp))

    // An artifacts-only drawer shows just the toggle. The bulk buttons and the trailing 6dp spacer
    // appear only with at least one file change.
    if (changesCount > 0) {
      Tooltip(
        tooltip = { Text(acceptAllShortcutText, color = JewelTheme.globalColors.text.info) }
      ) {
        // The second argument makes the default cursor override any hover icon set by the button's
        // children.
        OutlinedButton(onClick = onAcceptAll, modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true)) {
          Text(text = productBrandingProvider.diffKeepAll)
        }
      }
      Spacer(Modifier.width(5.dp))
      Tooltip(
        tooltip = { Text(rejectAllShortcutText, color = JewelTheme.globalColors.text.info) }
      ) {
        OutlinedButton(onClick = onRejectAll, modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true)) {
          Text(text = productBrandingProvider.diffRevertAll)
        }
      }
      // The review button needs both a non-zero change count and isChangeReviewEnabled. Its label
      // doubles as tooltip and accessibility description.
      if (isChangeReviewEnabled) {
          Spacer(Modifier.width(5.dp))
          Tooltip(
            tooltip = {
              Text(text = productBrandingProvider.diffAiChangeReview, color = JewelTheme.globalColors.text.info)
            }
          ) {
            IconActionButton(
              key = SmlIconsCompose.changeReview,
              onClick = onLaunchChangeReview,
              modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true),
              contentDescription = productBrandingProvider.diffAiChangeReview
            )
          }
      }
      Spacer(Modifier.width(6.dp))
    }
  }
}

/**
 * One artifact line: an icon followed by the name as a link, with the full path shown only in a
 * tooltip.
 */
@Composable
private fun ArtifactRow(
  icon: IconKey,
  name: String,
  path: String,
  onClick: () -> Unit,
) {
  Row(
    modifier = Modifier.padding(vertical = 2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Spacer(Modifier.width(12.dp))
    Icon(key = icon, contentDescription = "")
    Spacer(Modifier.width(6.dp))
    Tooltip(
      tooltip = {
        Text(text = path)
      },
    ) {
      val linkStyle = JewelTheme.linkStyle
      val linkColor = JewelTheme.globalColors.text.normal
      // Every slot of LinkColors gets the normal text color, so the link looks like plain text in
      // all interaction states while keeping the theme's metrics, icons and underline behavior.
      Link(
        text = name,
        onClick = onClick,
        style = LinkStyle(
          LinkColors(linkColor, linkColor, linkColor, linkColor, linkColor, linkColor),
          linkStyle.metrics,
          linkStyle.icons,
          linkStyle.underlineBehavior,
        ),
        textStyle = JewelTheme.typography.medium,
      )
    }
  }
}

/**
 * One changed file: optional icon, colored name link, diff counts, and keep and revert buttons
 * that appear only while the row is selected or hovered. The opt-in is required by onPointerEvent.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun FileChangeRow(
  change: AgentChangesDrawerState.AgentChange,
  isSelected: Boolean,
  onClick: () -> Unit,
  onRollback: () -> Unit,
  onAccept: () -> Unit,
  productBrandingProvider: ProductBrandingProvider,
  keepShortcutText: String,
  revertShortcutText: String,
) {
  // The hover flag is local to this row and is set only by the pointer handlers below.
  var hovered by remember { mutableStateOf(false) }

  // The padding sits outside the pointer handlers, so the 2dp gap between rows is not part of the
  // hover area and moving into it fires Exit.
  val rowModifier = Modifier
    .padding(vertical = 2.dp)
    .defaultMinSize(minHeight = 28.dp)
    .onPointerEvent(PointerEventType.Enter) { hovered = true }
    .onPointerEvent(PointerEventType.Exit) { hovered = false }

  Row(
    modifier = rowModifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Spacer(Modifier.width(12.dp))

    // The icon is drawn only when fileIcon is non-null. Without an icon, its trailing spacer is
    // dropped too, so the name shifts left.
    change.fileIcon?.let {
      KnownIcon(
        icon = it,
        modifier = Modifier.size(16.dp)
      )
      Spacer(Modifier.width(6.dp))
    }

    Tooltip(
      tooltip = {
        Text(text = change.relativePath)
      },
    ) {
      // isNewFile is tested before isDeletion, so a change flagged as both gets the added color.
      val color = when {
        change.isNewFile -> StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
        change.isDeletion -> StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus
        else -> StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffModified
      }
      val linkStyle = JewelTheme.linkStyle
      Link(
        text = change.fileName,
        onClick = onClick,
        style = LinkStyle(
          LinkColors(color, color, color, color, color, color),
          linkStyle.metrics,
          linkStyle.icons,
          linkStyle.underlineBehavior,
        ),
        textStyle = JewelTheme.typography.medium,
      )
    }
    Spacer(Modifier.width(8.dp))
    // Removed and added counts stay on one line and are cut with an ellipsis when space runs out.
    Text(
      text = buildDiffSummaryAnnotatedString(
        minus = change.minus,
        plus = change.plus
      ),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = JewelTheme.typography.medium
    )
    // This weighted spacer absorbs the free width, so the action buttons end up at the right edge.
    Spacer(Modifier.weight(1f))
    // When the row is neither selected nor hovered, both buttons and their spacers are left out
    // and the row ends with the counts.
    if (isSelected || hovered) {
      IconActionButton(
        key = AllIconsKeys.Actions.Checked,
        onClick = onAccept,
        iconClass = AllIconsKeys.Actions.Checked.iconClass,
        contentDescription = productBrandingProvider.diffKeepChange,
        tooltip = {
          val text = if (keepShortcutText.isNotEmpty()) {
              "${productBrandingProvider.diffKeepChange} ($keepShortcutText)"
          } else {
              productBrandingProvider.diffKeepChange
          }
          Text(text, Modifier.pointerHoverIcon(PointerIcon.Default))
        }
      )
      Spacer(Modifier.width(5.dp))
      IconActionButton(
        key = AllIconsKeys.Actions.Rollback,
        onClick = onRollback,
        iconClass = AllIconsKeys.Actions.Rollback.iconClass,
        contentDescription = productBrandingProvider.diffRevertChange,
        tooltip = {
          val text = if (revertShortcutText.isNotEmpty()) {
              "${productBrandingProvider.diffRevertChange} ($revertShortcutText)"
          } else {
              productBrandingProvider.diffRevertChange
          }
          Text(text, Modifier.pointerHoverIcon(PointerIcon.Default))
        }
      )
      Spacer(Modifier.width(8.dp))
    }
  }
}

/**
 * Formats removed and added line counts, each shown only when positive. Example: (3, 5) gives "-3
 * +5", (0, 5) gives "+5", and (0, 0) or negative counts give an empty string.
 */
@Composable
fun buildDiffSummaryAnnotatedString(minus: Int, plus: Int): AnnotatedString = buildAnnotatedString {
  if (minus > 0) {
    // Removed lines come first, in the diff minus color and semi-bold.
    withStyle(
      SpanStyle(
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontWeight = FontWeight.SemiBold
      )
    ) {
      append("-$minus")
    }
  }
  // The separating space is added only when both parts are present, so a single count never has a
  // leading or trailing space.
  if (minus > 0 && plus > 0) {
    append(" ")
  }
  if (plus > 0) {
    // Added lines use the diff plus color, the same one FileChangeRow uses for new file names.
    withStyle(
      SpanStyle(
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontWeight = FontWeight.SemiBold
      )
    ) {
      append("+$plus")
    }
  }
}
