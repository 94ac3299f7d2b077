/*
 * Renders a top-bar icon button that opens a popup of recent conversations, where each one can be
 * selected, opened in a new tab, deleted or renamed inline. RecentConversationsMenu holds only the
 * popup's visibility flag. Popup lays out a header and the list, and List tracks the one
 * conversation being renamed and builds a TitleEditState for each row. Item switches each row
 * between InlineRenameField and a display of status indicator, title, and either hover actions or
 * a time or active label. Every user action leaves as a TrajectoryEvent passed to onEvent, and
 * only select and open-in-new-tab also dismiss the popup.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import icons.SmlIconsCompose
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.painter.hints.Badge
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/**
 * Caps rename input in two places: InlineRenameField drops any edit longer than this, and
 * cleanAndValidateTitle truncates to it.
 */
private const val MAX_TITLE_LENGTH = 128

/**
 * A button that displays a list of recent conversations in a popup.
 *
 * It allows the user to select a conversation to navigate to, or to rename existing conversations.
 *
 * @param state The current UI state for the top bar, containing the list of conversations.
 * @param onEvent A callback function that receives [TrajectoryEvent]s, such as when a conversation
 *   is selected or renamed.
 * @param modifier A [Modifier] to apply to the menu.
 */
@Composable
public fun RecentConversationsMenu(
  state: TopBarUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Remembered across recompositions; only the icon click sets it, and only the popup's dismiss
  // request clears it.
  var showRecentPopup by remember { mutableStateOf(false) }

  Box(modifier) {
    val label = V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations")
    // Keyed on the three shortcuts so the text is rebuilt only when one changes. For example, with
    // only the cycle and next shortcuts set, the result is the label followed by the two shortcut
    // messages in parentheses, joined by ", ". With no shortcuts, it is the bare label.
    val tooltipText = remember(
      state.cycleConversationsShortcut,
      state.moveToNextShortcut,
      state.moveToPreviousShortcut
    ) {
      // listOfNotNull drops absent shortcuts and keeps the fixed order cycle, next, previous.
      val shortcuts = listOfNotNull(
        state.cycleConversationsShortcut?.let {
          V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations.shortcutCycle", it)
        },
        state.moveToNextShortcut?.let {
          V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations.shortcutNext", it)
        },
        state.moveToPreviousShortcut?.let {
          V2Bundle.message("sml.studiobot.v2.trajectory.topBar.recentConversations.shortcutPrevious", it)
        },
      )
      buildString {
        append(label)
        if (shortcuts.isNotEmpty()) {
          append(" (")
          append(shortcuts.joinToString(", "))
          append(")")
        }
      }
    }
    Tooltip(
      tooltip = {
        Text(tooltipText)
      }
    ) {
      IconButton(onClick = { showRecentPopup = true }) {
        // Badge the icon with the most relevant conversation status.
        when {
          // The first match wins, so waiting-for-user beats running, which beats unread. For
          // example, if one conversation is running and another is waiting, the badge uses the
          // error colour.
          state.conversations.any { it.status == ConversationStatus.WAITING_FOR_USER } ->
            WaitingForUserMenuIcon(label)
          state.conversations.any { it.status == ConversationStatus.RUNNING } -> RunningIcon(label)
          state.conversations.any { it.hasUnreadResponse } -> UnreadResponsesMenuIcon(label)
          else -> DefaultMenuIcon(label)
        }
      }
    }
    // The popup is composed only while the flag is set, so its list state and any in-progress
    // rename are discarded on dismiss.
    if (showRecentPopup) {
      Popup(
        state = state,
        onEvent = onEvent,
        onDismissRequest = { showRecentPopup = false },
      )
    }
  }
}

/**
 * The four menu icons draw the same icon and differ only in their test tag and badge colour; this
 * one has no badge.
 */
@Composable
private fun DefaultMenuIcon(@Nls label: String) {
  Icon(
    key = SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.defaultPopup"),
  )
}

@Composable
private fun WaitingForUserMenuIcon(@Nls label: String) {
  Icon(
    key = SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.waitingForUserPopUp"),
    hints = arrayOf(Badge(color = StudioBotComposeUi.Status.error)),
  )
}

@Composable
private fun RunningIcon(@Nls label: String) {
  Icon(
    key = SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.runningConversationPopUp"),
    hints = arrayOf(Badge(color = StudioBotComposeUi.Status.success)),
  )
}

@Composable
private fun UnreadResponsesMenuIcon(@Nls label: String) {
  Icon(
    key = SmlIconsCompose.showRecentChats,
    contentDescription = label,
    modifier = Modifier.testTag("trajectory.topBar.unreadResponsesPopUp"),
    hints = arrayOf(Badge(color = StudioBotComposeUi.Status.info)),
  )
}

@Composable
private fun Popup(
  state: TopBarUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Dismissing the container clears the menu's flag; the list calls the same callback after select
  // or open-in-new-tab.
  PopupContainer(
    onDismissRequest = onDismissRequest,
    alignment = Alignment.Start,
    modifier = modifier.testTag("trajectory.topBar.recentPopup.root"),
  ) {
    // Fixed width and a fixed 300dp list height keep the popup the same size whatever the number
    // of conversations; longer lists scroll.
    Column(Modifier.width(400.dp)) {
      Header(Modifier.align(Alignment.CenterHorizontally))
      List(
        conversations = state.conversations,
        onEvent = onEvent,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.fillMaxWidth().height(300.dp),
        initialFirstVisibleItemIndex = state.initialFirstVisibleItemIndex,
        openConversationsInNewTab = state.openConversationsInNewTab,
      )
    }
  }
}

@Composable
private fun Header(modifier: Modifier = Modifier) {
  Text(
    modifier = modifier.padding(vertical = 8.dp),
    text = V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.header"),
    fontWeight = FontWeight.Bold,
  )
}

@Composable
private fun List(
  conversations: List<ConversationListItemUiState>,
  onEvent: (TrajectoryEvent) -> Unit,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
  initialFirstVisibleItemIndex: Int = 0,
  openConversationsInNewTab: Boolean = false,
) {
  // The initial index is used only when the state is first created, so later changes to the UI
  // state's index do not scroll an open list.
  val listState = rememberLazyListState(initialFirstVisibleItemIndex)
  // Holds the id of the only row in rename mode, or null when none is. Starting a rename on
  // another row replaces it, which ends the first row's edit without sending a rename.
  var editingConversationId by remember { mutableStateOf<String?>(null) }
  // Shares listState with the LazyColumn so the scrollbar follows the list's scrolling.
  VerticallyScrollableContainer(
    scrollState = listState,
    modifier = modifier,
  ) {
    val iconButtonStyle = JewelTheme.iconButtonStyle
    // Rows are at least as tall as an icon button, so hovering doesn't change their height.
    val minHeight = remember(iconButtonStyle) {
      // The sum is top padding plus bottom padding plus the button's minimum height. For example,
      // 4dp + 4dp + 16dp gives 24dp.
      iconButtonStyle.metrics.let { metrics ->
        metrics.padding.calculateTopPadding() +
          metrics.padding.calculateBottomPadding() +
          metrics.minSize.height
      }
    }
    LazyColumn(
      modifier = Modifier
        .padding(horizontal = 8.dp)
        .testTag("trajectory.topBar.recentPopup.list"),
      state = listState,
      contentPadding = PaddingValues(vertical = 4.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      // Keying by id keeps each row's remembered hover and animation state with its conversation
      // when the list reorders; ids must be unique. Delete only sends an event and leaves the
      // popup open.
      items(conversations, key = { it.id }) { conversation ->
        Item(
          conversation = conversation,
          titleEditState = TitleEditState(
            isEditing = editingConversationId == conversation.id,
            isEditable = true,
            onStartEdit = { editingConversationId = conversation.id },
            onCancelEdit = { editingConversationId = null },
            onRename = { newTitle ->
              onEvent(TrajectoryEvent.RenameConversation(conversation.id, newTitle))
              editingConversationId = null
            },
          ),
          onSelect = {
            if (openConversationsInNewTab) {
              // With the new-tab setting on, a plain row click sends the same event as the row's
              // new-tab button.
              onEvent(TrajectoryEvent.OpenInNewTab(conversation.id))
            } else {
              onEvent(TrajectoryEvent.SelectConversation(conversation.id))
            }
            onDismissRequest()
          },
          onOpenInNewTab = {
            onEvent(TrajectoryEvent.OpenInNewTab(conversation.id))
            onDismissRequest()
          },
          onDelete = { onEvent(TrajectoryEvent.DeleteConversation(conversation.id)) },
          minHeight = minHeight,
        )
      }
    }
  }
}

@Composable
private fun Item(
  conversation: ConversationListItemUiState,
  titleEditState: TitleEditState,
  onSelect: () -> Unit,
  onOpenInNewTab: () -> Unit,
  onDelete: () -> Unit,
  minHeight: Dp,
  modifier: Modifier = Modifier,
) {
  // Per-row hover flag; it also decides the title's overflow and whether the action buttons or the
  // time label are shown.
  var isHovered by remember { mutableStateOf(false) }
  // Selection takes priority over hover; a row that is neither has no background.
  val backgroundColor = when {
    conversation.isSelected -> JewelTheme.simpleListItemStyle.colors.backgroundSelected
    isHovered -> JewelTheme.simpleListItemStyle.colors.backgroundSelectedActive
    else -> Color.Unspecified
  }
  // The minimum height keeps the row from changing size when hover swaps the time label for icon
  // buttons.
  val backgroundModifier = modifier.fillMaxWidth()
    .heightIn(min = minHeight)
    .background(
      backgroundColor,
      RoundedCornerShape(JewelTheme.simpleListItemStyle.metrics.selectionBackgroundCornerSize)
    )
  // The background is applied before the horizontal padding, so it spans the full row. The row is
  // not clickable while renaming, so clicks into the text field neither select the conversation
  // nor dismiss the popup.
  val itemModifier = backgroundModifier
    .onHover {
      isHovered = it
    }
    .then(if (!titleEditState.isEditing) Modifier.clickable(onClick = onSelect) else Modifier)
    .padding(horizontal = 8.dp)
    .testTag(LayoutTags.TopBar.RecentPopup.item(conversation.id))
  Row(
    modifier = itemModifier,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (titleEditState.isEditing) {
      // A null title starts the field empty, so the save button stays disabled until text is
      // typed.
      InlineRenameField(
        conversationId = conversation.id,
        initialTitle = conversation.title ?: "",
        onConfirm = { titleEditState.onRename(it) },
        onCancel = { titleEditState.onCancelEdit() },
        modifier = Modifier.weight(1f),
      )
    } else {
      // Animated status indicator.
      val showIndicator =
        conversation.status == ConversationStatus.RUNNING ||
          conversation.status == ConversationStatus.WAITING_FOR_USER ||
          conversation.hasUnreadResponse
      // Matches the conditions that badge the menu icon, so a row shows an indicator exactly when
      // it could cause a badge.
      AnimatedVisibility(
        visible = showIndicator,
        enter = expandHorizontally(
          animationSpec = MotionTokens.Standard.fastSpatialSpring(),
          expandFrom = Alignment.Start,
        ) + fadeIn(animationSpec = MotionTokens.Standard.fastEffectsSpring()),
        exit = shrinkHorizontally(
          animationSpec = MotionTokens.Standard.fastSpatialSpring(),
          shrinkTowards = Alignment.Start,
        ) + fadeOut(animationSpec = MotionTokens.Standard.fastEffectsSpring()),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Crossfades between status-specific indicators, so a change from running to waiting
          // fades the spinner into the dot.
          Crossfade(
            targetState = conversation.status,
            modifier = Modifier.size(16.dp),
            animationSpec = MotionTokens.Standard.fastEffectsSpring(),
            label = "indicator_crossfade",
          ) { status ->
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
              when (status) {
                ConversationStatus.WAITING_FOR_USER -> Box(
                  Modifier
                    .size(6.dp)
                    .background(
                      StudioBotComposeUi.Status.error,
                      CircleShape
                    ),
                )

                // A running conversation shows the spinner even if it also has an unread response.
                ConversationStatus.RUNNING -> CircularProgressIndicator(Modifier.size(16.dp))
                else -> {
                  // Reached only for statuses other than waiting and running; the unread dot
                  // appears only here. Otherwise the box stays empty, which happens only while the
                  // indicator is animating out.
                  if (conversation.hasUnreadResponse) {
                    Box(
                      Modifier
                        .size(6.dp)
                        .background(
                          StudioBotComposeUi.Status.info,
                          CircleShape
                        ),
                    )
                  }
                }
              }
            }
          }
          // The spacer sits inside the animated content, so the gap collapses together with the
          // indicator.
          Spacer(Modifier.width(8.dp))
        }
      }

      // Conversations without a title fall back to the localized new-conversation text.
      val title = conversation.title
        ?: V2Bundle.message("sml.studiobot.v2.trajectory.topBar.newConversation")
      // The weight gives the title all remaining width, so trailing labels and buttons keep their
      // natural size and the title is the part that truncates.
      Tooltip(
        tooltip = {
          Text(title)
        },
        modifier = Modifier.weight(1f)
      ) {
        Text(
          text = title,
          fontWeight = if (conversation.isSelected) FontWeight.Bold else FontWeight.Normal,
          // Show full text when hovered
          overflow = if (isHovered) TextOverflow.Clip else TextOverflow.Ellipsis,
          softWrap = false,
          maxLines = 1,
        )
      }
      // Hover replaces the trailing label with a divider and the action buttons.
      if (isHovered) {
        Divider(
          orientation = Orientation.Vertical,
          modifier = Modifier.height(16.dp).padding(horizontal = 8.dp),
          color = JewelTheme.globalColors.borders.normal
        )
        // Show action icons when hovered
        ActionGroup(
          conversationId = conversation.id,
          onOpenInNewTab = onOpenInNewTab,
          onDelete = onDelete,
          isDeletable = conversation.isDeletable,
          isOpenInNewTabEnabled = conversation.isOpenInNewTabEnabled,
          titleEditState = titleEditState,
        )
      } else {
        // Show relative time when not hovered and not editing
        if (conversation.isSelected) {
          // The selected row shows an active label instead of its relative time.
          Text(
            text = V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.active"),
            modifier = Modifier.padding(start = 8.dp, end = 8.dp),
            color = JewelTheme.globalColors.text.info,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
          )
        } else {
          Text(
            text = conversation.relativeTimeText,
            modifier = Modifier.padding(start = 8.dp),
            color = JewelTheme.globalColors.text.info,
            maxLines = 1,
          )
        }
      }
    }
  }
}

@Composable
private fun ActionGroup(
  conversationId: String,
  onOpenInNewTab: () -> Unit,
  onDelete: () -> Unit,
  isDeletable: Boolean,
  isOpenInNewTabEnabled: Boolean,
  titleEditState: TitleEditState,
  modifier: Modifier = Modifier,
) {
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
    // Starting an edit sets the list's editing id, which recomposes this row into
    // InlineRenameField.
    if (titleEditState.isEditable) {
      val renameLabel = V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.renameConversation")
      Tooltip(tooltip = { Text(renameLabel) }) {
        IconButton(
          onClick = titleEditState.onStartEdit,
          modifier = Modifier
            .testTag(LayoutTags.TopBar.RecentPopup.renameButton(conversationId)),
        ) {
          Icon(key = AllIconsKeys.Actions.Edit, contentDescription = renameLabel)
        }
      }
    }

    // Like delete, this button is shown only when the conversation's own flag allows it.
    if (isOpenInNewTabEnabled) {
      val openNewTabLabel = V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.openInTab")
      Tooltip(tooltip = { Text(openNewTabLabel) }) {
        IconButton(
          onClick = onOpenInNewTab,
          modifier = Modifier
            .testTag(LayoutTags.TopBar.RecentPopup.openInNewTabButton(conversationId)),
        ) {
          Icon(key = AllIconsKeys.Actions.OpenNewTab, contentDescription = openNewTabLabel)
        }
      }
    }
    // Delete only sends the event and does not dismiss the popup, so the list updates in place.
    if (isDeletable) {
      val label = V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.deleteConversation")
      Tooltip(tooltip = { Text(label) }) {
        IconButton(
          onClick = onDelete,
          modifier = Modifier
            .testTag(LayoutTags.TopBar.RecentPopup.deleteButton(conversationId)),
        ) {
          Icon(key = AllIconsKeys.General.Remove, contentDescription = label)
        }
      }
    }
  }
}

@Composable
private fun InlineRenameField(
  conversationId: String,
  initialTitle: String,
  onConfirm: (String) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Keyed on initialTitle, so if the conversation's title changes during an edit, the typed text
  // is replaced by the new title. The cursor starts at the end so typing appends.
  var editedTitle by remember(initialTitle) {
    mutableStateOf(
      TextFieldValue(
        text = initialTitle,
        // Position the cursor at the end of the initial title
        selection = TextRange(initialTitle.length),
      ),
    )
  }
  // Used by the effect at the end to focus the field as soon as rename mode begins.
  val focusRequester = remember { FocusRequester() }
  // Recomputed on every recomposition from the current text. The Enter key, the save button and
  // its enabled state all use this one value.
  val validatedTitle = cleanAndValidateTitle(editedTitle.text)
  Row(
    modifier = modifier,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // An edit longer than MAX_TITLE_LENGTH, including a paste, is rejected whole, and the previous
    // value stays.
    TextField(
      value = editedTitle,
      onValueChange = {
        if (it.text.length <= MAX_TITLE_LENGTH) {
          editedTitle = it
        }
      },
      modifier = Modifier
        .weight(1f)
        .focusRequester(focusRequester)
        .testTag(LayoutTags.TopBar.RecentPopup.renameTextField(conversationId))
        .onPreviewKeyEvent { keyEvent ->
          if (keyEvent.type == KeyEventType.KeyDown) {
            // Preview handling runs before the text field sees the key, and only on key down;
            // key-up events pass through.
            when (keyEvent.key) {
              // Enter is always consumed, even when the title is blank, so no newline is inserted
              // and a blank title is simply ignored.
              Key.Enter -> {
                validatedTitle?.let { validated -> onConfirm(validated) }
                true
              }

              // Escape is consumed so it cancels the rename rather than reaching the popup.
              Key.Escape -> {
                onCancel()
                true
              }

              else -> false
            }
          } else {
            false
          }
        },
      undecorated = true,
    )
    val isValid = validatedTitle != null
    // Disabled while the cleaned title is blank.
    IconButton(
      onClick = { validatedTitle?.let { validated -> onConfirm(validated) } },
      modifier = Modifier
        .testTag(LayoutTags.TopBar.RecentPopup.renameSaveButton(conversationId)),
      enabled = isValid,
    ) {
      Icon(key = AllIconsKeys.Actions.Checked, contentDescription = null)
    }
    IconButton(
      onClick = onCancel,
      modifier = Modifier
        .testTag(LayoutTags.TopBar.RecentPopup.renameCancelButton(conversationId)),
    ) {
      Icon(key = AllIconsKeys.Actions.Close, contentDescription = null)
    }
  }
  // Runs once when the field enters composition, after the focus requester modifier has been
  // attached.
  LaunchedEffect(Unit) {
    focusRequester.requestFocus()
  }
}

/**
 * Cleans and validates a conversation title string.
 *
 * This function performs two main operations:
 * 1. Trims leading and trailing whitespace.
 * 2. Truncates the string to a maximum length of [MAX_TITLE_LENGTH].
 *
 * After cleaning, it checks if the string is blank.
 *
 * @return The cleaned title [String] if it is valid (i.e., not empty after trimming),
 * or `null` if the title is empty or consists only of whitespace.
 */
private fun cleanAndValidateTitle(title: String): String? {
  // Trims first, then truncates. Truncation matters when the starting title from the conversation
  // is already longer than 128 characters, since typed input is capped earlier. For example, "
  // Plan  " becomes "Plan".
  val trimmed = title.trim().let {
    if (it.length > MAX_TITLE_LENGTH) {
      it.substring(0, MAX_TITLE_LENGTH)
    } else {
      it
    }
  }.takeIf { it.isNotBlank() }
  // Null when nothing is left after trimming. For example, "   " returns null, which keeps save
  // disabled and makes Enter do nothing.
  return trimmed
}
