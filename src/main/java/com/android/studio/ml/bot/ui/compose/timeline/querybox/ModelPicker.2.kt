/*
 * Renders the query-box model picker: a footer button showing the active model name and a dot for
 * new models, plus a focusable popup listing provider headers, dividers and selectable rows taken
 * from a ModelPickerPopupController. ModelPicker collects available models, the current model and
 * the new-models flags from flows, builds the controller from them, and flips the controller's
 * isDialogShowing on each click. The popup is offset from the button's placed bounds. Placement
 * also turns the tool window size into a point registered for push notification tooltips. Inside
 * the popup, arrow and Enter keys go to the controller, and each change of selectedIndex scrolls
 * toward the row that last reported itself as selected.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.Position
import com.android.studio.ml.StudioPushNotificationTooltipCoordinateRegistry
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.getInfo
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListRow
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Point
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Used both as the popup's fixed width and to shift the popup left, so its right edge meets the
 * button's top-right corner.
 */
val MODEL_PICKER_DIALOG_WIDTH = 300.dp
/**
 * Horizontal distance from the chat tool window's right edge used for the x of the tooltip point.
 */
val MODEL_PICKER_DISTANCE_FROM_RIGHT = 55.dp

/**
 * The default callbacks launch their handlers on the EDT in the given scope. The default
 * onOnboardClick does nothing unless both timeline and projectProvider are non-null. Because the
 * defaults are remembered, a new lambda is made only when their keys change.
 */
@Composable
fun ModelPicker(
  timeline: NavDestination.Timeline?,
  projectProvider: ProjectProvider?,
  modifier: Modifier = Modifier,
  studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  studioBotAppSettings: StudioBotAppSettings = StudioBotAppSettings.getInstance(),
  geminiApiKeyService: GeminiApiKeyService = GeminiApiKeyService.getInstance(),
  chatModelManager: ChatModelManager = ChatModelManager.getInstance(),
  authenticator: Authenticator = Authenticator.current(),
  scope: CoroutineScope = rememberCoroutineScope(),
  onlyShowAvailableModels: Boolean = false,
  onNewModelsAvailableClick: (providerClass: String?) -> Unit =
    remember(scope, projectProvider) {
      { providerUUID -> scope.launch(Dispatchers.EDT) { handleNewModelsAvailable(projectProvider, providerUUID) } }
    },
  onManageModelsClick: (providerUuid: String?) -> Unit =
    remember(scope, projectProvider) {
      { providerUUID -> scope.launch(Dispatchers.EDT) { handleManageModels(projectProvider, providerUUID) } }
    },
  onOnboardClick: (ModelOnboarder) -> Unit =
    remember(timeline, projectProvider) {
      { onboarder ->
        if (timeline != null && projectProvider != null) {
          // A null project ends the safe-call chain, so no onboarding starts.
          projectProvider.project
            ?.service<ComposeChatToolWindowController>()
            ?.startAdditionalOnboarding(timeline, onboarder)
        }
      }
    },
) {
  // Created once for this composition. When the picker leaves composition, it is handed to
  // releaseActiveModelProducer.
  val producerParent = remember { Disposer.newDisposable("Model picker - activeModel producer") }
  DisposableEffect(producerParent) { onDispose { releaseActiveModelProducer(producerParent) } }

  // collectAsState recomposes the picker whenever the manager or settings flows emit a new map.
  val availableModelsState by chatModelManager.availableModels.collectAsState()
  val newModelsAvailableProviders by
    studioBotAppSettings.newModelsAvailableProviders.collectAsState()

  // Determines whether to show the small badge indicating new models are available for the user to
  // activate. Declared before the early return below so that it is always remembered.
  var hasClickedModelPicker by remember(newModelsAvailableProviders) { mutableStateOf(false) }
  // Example: with flags {A=false, B=true} and no click yet, the dot shows. A click hides it. Any
  // new emission of the flags map re-keys the remember above and resets hasClickedModelPicker, so
  // the dot can come back.
  val showNewModelsDot =
    !hasClickedModelPicker && newModelsAvailableProviders.values.any { it }

  val activeModel by chatModelManager.currentChatModel.collectAsState()
  // Null when there is no current model, in which case the button text falls back to "No model
  // selected".
  val activeModelInfo = activeModel?.config()?.getInfo()

  // True when at least one provider offers models that are not unavailable.
  val hasActionableModels = remember(availableModelsState) {
    // An empty map yields false, so only the manage-models check below can keep the picker
    // visible.
    availableModelsState.values.any { it !is ChatModelProviderState.Unavailable }
  }
  // Keyed on the flags object, so changes read from the same instance are not picked up until the
  // key changes.
  val canManageModels = remember(studioBotFlags, onlyShowAvailableModels) {
    val isAnyModelSourceEnabled = studioBotFlags.isLocalModelsEnabled ||
      studioBotFlags.isRemoteModelsEnabled ||
      studioBotFlags.isBringYourOwnKeyEnabled

    // onlyShowAvailableModels forces this to false whatever the flags say.
    isAnyModelSourceEnabled && !onlyShowAvailableModels
  }

  // Example: an empty provider map with all three model-source flags off renders nothing. The
  // state reads above still run, so their remembered slots stay in the same order.
  if (!hasActionableModels && !canManageModels) {
    // We do not render this component only if we are sure that neither the user
    // has activated a model nor remote models will be available to manage / onboard.
    return
  }

  // The controller is rebuilt when any key changes. State kept on the old instance, such as
  // isDialogShowing or the selection, is not carried to the new one. activeModelInfo is covered
  // through the activeModel key.
  val modelPickerButtonPopupController = remember(
    projectProvider,
    scope,
    availableModelsState,
    activeModel,
    projectProvider,
    chatModelManager,
    studioBotFlags,
    geminiApiKeyService,
    newModelsAvailableProviders,
  ) {
    ModelPickerPopupController(
      projectProvider,
      scope,
      chatModelManager,
      studioBotFlags,
      geminiApiKeyService,
      authenticator,
      onOnboardClick,
      onManageModelsClick,
      availableModelsState,
      activeModelInfo,
      onlyShowAvailableModels,
      studioBotAppSettings.newModelsAvailableProviders,
      onNewModelsAvailableClick = { providerName ->
        if (providerName != null) {
          // Clears the provider's new-models flag before calling the caller's callback. A null
          // provider name skips the clearing and is still forwarded.
          studioBotAppSettings.setNewModelsAvailable(providerName, false)
        }
        onNewModelsAvailableClick(providerName)
      },
    )
  }

  // Set on every placement of the button. The popup is drawn only after this is non-null.
  var buttonCoordinates: LayoutCoordinates? by remember { mutableStateOf(null) }
  // Point in tool window pixels. Changing it re-runs the registration effect below.
  var pointForTooltip: Point? by remember { mutableStateOf(null) }
  // Set when the popup is dismissed, so the next button click does not toggle it again. It is
  // cleared after any click and when the pointer hovers the button.
  var wasDialogJustDismissed by remember { mutableStateOf(false) }

  // Converted with the current density, so at density 2.0 the 55dp becomes 110px.
  val distanceFromRightPx =
    with(LocalDensity.current) { MODEL_PICKER_DISTANCE_FROM_RIGHT.toPx() }

  val adComponentVerticalOffsetPx =
    with(LocalDensity.current) {
      // Added to the button height when computing the tooltip's distance from the bottom of the
      // tool window.
      6.dp.roundToPx()
    }

  // Register the coordinates for the push notification tooltip whenever they change
  LaunchedEffect(pointForTooltip) {
    // Copied to a local because a delegated var cannot be smart-cast after the null check.
    val localPoint = pointForTooltip
    if (localPoint != null && projectProvider != null) {
      val targetProject = projectProvider.project
      // Only register if there is a valid project to track this position against
      if (targetProject != null) {
        // The registry is looked up per project. A new Point is passed, so the registry does not
        // hold the object kept in pointForTooltip.
        val registry = StudioPushNotificationTooltipCoordinateRegistry.getInstance(targetProject)
        registry.registerCoordinates(Position.MODEL_PICKER, Point(localPoint.x, localPoint.y))
      }
    }
  }

  // Example: with the popup open, if onPopupDismiss has already set wasDialogJustDismissed when
  // this click is handled, the toggle is skipped and the popup stays closed. Otherwise the click
  // flips isDialogShowing and hides the new-models dot.
  val onButtonClick = remember(modelPickerButtonPopupController, hasClickedModelPicker) {
    {
      if (!wasDialogJustDismissed) {
        modelPickerButtonPopupController.isDialogShowing =
          !modelPickerButtonPopupController.isDialogShowing
        hasClickedModelPicker = true
      }
      // Ensure the flag is always reset after the interaction block completes
      wasDialogJustDismissed = false
    }
  }

  // The caller's modifier comes first, so its settings apply before the test tag and the pointer
  // icon.
  val buttonModifierModelWithKey =
    modifier
      .testTag("chat.timeline.content.modelPicker.button")
      .pointerHoverIcon(PointerIcon.Default)

  // Example at density 1: tool window component 400x600, button 24px tall, offset 6 and distance
  // 55. titleHeight is 30, so pointForTooltip becomes Point(345, 570). With no project or no
  // "StudioBot" tool window, only buttonCoordinates is updated.
  val onButtonPlaced = remember(projectProvider, adComponentVerticalOffsetPx, distanceFromRightPx) {
    { coordinates: LayoutCoordinates ->
      buttonCoordinates = coordinates

      if (projectProvider != null) {
        val currentProject = projectProvider.project
        if (currentProject != null) {
          // Get tool window bounds
          val toolWindowManager = ToolWindowManager.getInstance(currentProject)
          val chatToolWindow = toolWindowManager.getToolWindow("StudioBot")

          if (chatToolWindow != null) {
            // Only the height of these bounds is used, so the parent-relative origin does not
            // affect the tooltip point.
            val button = coordinates.boundsInParent()

            // Populate pointForTooltip with calculated coords
            val titleHeight = button.bottom - button.top + adComponentVerticalOffsetPx
            pointForTooltip = Point(
              // Distance from right
              chatToolWindow.component.width - distanceFromRightPx.roundToInt(),
              // Distance from bottom
              chatToolWindow.component.height - titleHeight.roundToInt()
            )
          }
        }
      }
    }
  }

  // Hovering clears the dismissal flag, so a click made after the pointer moves over the button
  // opens the popup again.
  val buttonModifierWithInteraction = buttonModifierModelWithKey
    .onPlaced(onButtonPlaced)
    .onHover { isHovering ->
      if (isHovering) {
        wasDialogJustDismissed = false
      }
    }

  // The button to click in the query box footer
  IconButton(onButtonClick, buttonModifierWithInteraction) {
    Row(
      Modifier.padding(start = 6.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // substringAfter('/') turns "provider/model-x" into "model-x". A name without '/' is shown
      // whole.
      Text(
        text = activeModelInfo?.displayName?.substringAfter('/') ?: "No model selected",
        modifier = Modifier.testTag("chat.timeline.content.modelPicker.button.activeModel"),
        color = JewelTheme.globalColors.text.info,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        style = JewelTheme.typography.medium,
      )
      Spacer(Modifier.width(2.dp))
      Box(contentAlignment = Alignment.TopStart) {
        Icon(key = AllIconsKeys.General.ChevronDown, contentDescription = null)
        // The dot's colour depends on the theme, and it sits 1dp right of and 3dp above the
        // chevron's top-right corner.
        if (showNewModelsDot) {
          Box(
            modifier =
              Modifier
                .size(8.dp)
                .align(Alignment.TopEnd)
                .offset(x = 1.dp, y = (-3).dp)
                .background(
                  color = if (JewelTheme.isDark) Color(0xFF3574F0.toInt()) else Color(0xFF88ADF7.toInt()),
                  shape = CircleShape,
                )
                .testTag("chat.timeline.content.modelPicker.button.notificationDot"),
            )
        }
      }
    }
  }

  // Position the dialog relative to the model picker button
  if (modelPickerButtonPopupController.isDialogShowing && buttonCoordinates != null) {
    // The null check on the delegated var cannot smart-cast, so the value is read again with !!.
    val buttonBounds = buttonCoordinates!!
    val dialogWidthPx = with(LocalDensity.current) { MODEL_PICKER_DIALOG_WIDTH.toPx() }
    val shiftUpPx = with(LocalDensity.current) { 8.dp.roundToPx() }
    // Example at density 1: topRight (500, 40) with a 300px width and an 8px shift gives
    // Offset(200, 32).
    val topRight = buttonBounds.boundsInParent().topRight

    // Subtract the dialog width from the x coordinate so that the right edge of the dialog lines up
    // with the top right corner of the button.
    val offset = Offset(topRight.x - dialogWidthPx, topRight.y - shiftUpPx)

    // Besides closing the popup, this marks the dismissal so that a button click handled right
    // after it is ignored by onButtonClick.
    val onPopupDismiss = remember(modelPickerButtonPopupController) {
      {
        modelPickerButtonPopupController.isDialogShowing = false
        wasDialogJustDismissed = true
      }
    }

    // Shown only while the controller says so. Clearing isDialogShowing removes the popup from
    // composition.
    ModelPickerPopup(modelPickerButtonPopupController, offset, onPopupDismiss)
  }
}

/**
 * Hosts the list in a focusable PopupContainer of fixed width. It renders controller.rows in order
 * and routes key presses from the focused Column to the controller.
 */
@Composable
fun ModelPickerPopup(
  controller: ModelPickerPopupController,
  offset: Offset,
  onDismissRequest: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // toInt truncates toward zero, so 200.7 becomes 200.
  val intOffset = IntOffset(offset.x.toInt(), offset.y.toInt())
  val focusRequester = remember { FocusRequester() }
  // Rebuilt only when the Float offset changes. It receives the truncated IntOffset.
  val positionProvider = remember(offset) { PopupAboveOffsetPositionProvider(offset = intOffset) }

  PopupContainer(
    onDismissRequest = onDismissRequest,
    horizontalAlignment = Alignment.Start,
    modifier =
      modifier
        .testTag("chat.timeline.content.modelPicker.dialog.dialog")
        .width(MODEL_PICKER_DIALOG_WIDTH),
    popupProperties = PopupProperties(focusable = true),
    positionProvider = positionProvider,
  ) {
    // Runs once when the popup content enters composition. It uses the requester attached to the
    // Column, where handlePopupHotKeys listens.
    LaunchedEffect(Unit) { requestFocusOnOpen(focusRequester) }

    val scrollState = rememberScrollState()

    // This is remembered state that is only read inside the scroll effect, so writing it during
    // placement does not trigger recomposition. The scroll effect reads whatever the selected row
    // last reported.
    var selectedElementCoordinates: LayoutCoordinates? by remember { mutableStateOf(null) }
    // Shared by the Column padding and the spacing passed to the scroll helper, so both use the
    // same margin.
    val verticalPadding = 8.dp

    // scroll to the offset of the selected item and make sure the entire item is visible in the
    // view.
    val verticalSpacing = with(LocalDensity.current) { verticalPadding.roundToPx() }
    // Re-runs on each selectedIndex change. It reads whatever coordinates the selected row last
    // reported, which may be from before the new selection is placed, or null on the first run.
    LaunchedEffect(controller.selectedIndex) {
      scrollToSelectedItem(
          selectedElementCoordinates = selectedElementCoordinates,
          verticalSpacing = verticalSpacing,
          scrollState = scrollState,
      )
    }

    VerticallyScrollableContainer(scrollState = scrollState) {
      Column(
        modifier =
          Modifier.padding(horizontal = 12.dp, vertical = verticalPadding)
            .testTag("chat.timeline.content.modelPicker.dialog.list")
            .focusRequester(focusRequester)
            .selectableGroup()
            .handlePopupHotKeys(controller)
      ) {
        // Rows are drawn in controller order. Headers and dividers get no onPlaced, so only
        // selectable rows can report coordinates.
        controller.rows.forEach { item ->
          when (item) {
            is Header -> {
              HeaderRow(item)
            }
            is Divider -> {
                Divider(
                    orientation = Orientation.Horizontal,
                    modifier = Modifier.testTag("chat.timeline.content.modelPicker.dialog.divider").fillMaxWidth().padding(vertical = 4.dp),
                    color = JewelTheme.globalColors.borders.disabled,
                )
            }
            is ModelPickerDialogSelectableItem -> {
              // Every placement pass of the selected row overwrites the stored coordinates. Rows
              // that are not selected leave them untouched.
              val selectableModifier = Modifier.onPlaced { coordinates ->
                if (item.isSelected) {
                  selectedElementCoordinates = coordinates
                }
              }

              // The inner when picks the composable for each selectable subtype. All of them share
              // the placement modifier.
              when (item) {
                is ModelPickerDialogSelectableItem.ModelRow ->
                  ModelOptionRow(item, controller, selectableModifier)
                is ModelPickerDialogSelectableItem.ManageModelsKey ->
                  ManageModelsRow(item, controller, selectableModifier)
                is ModelPickerDialogSelectableItem.NewModelsAvailableRow ->
                  NewModelsAvailableRow(item, controller, selectableModifier)
                is ModelPickerDialogSelectableItem.CallbackRow ->
                  CallbackRow(item, controller, selectableModifier)
                is ModelPickerDialogSelectableItem.OnboarderRow ->
                  OnboarderRow(item, controller, selectableModifier)
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Shows a check mark for the active model, or a 16dp gap so names line up. It switches to
 * tooltip-wrapped text once the name is seen to overflow.
 */
@Composable
private fun ModelOptionRow(
  item: ModelPickerDialogSelectableItem.ModelRow,
  controller: ModelPickerPopupController,
  modifier: Modifier = Modifier,
) {
  val modelName = item.modelInfo.displayName
  // Kept per row and only ever set to true. Once truncated, the row keeps the tooltip even if
  // later widths would fit.
  var isTruncated by remember { mutableStateOf(false) }

  SelectableListRow(
    item = item,
    controller = controller,
    modifier = modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.ModelRow(modelName = modelName, isActiveModel = item.isActiveModel).root),
  ) {
    Spacer(Modifier.width(8.dp))
    if (item.isActiveModel) {
      Icon(AllIconsKeys.Actions.Checked, contentDescription = "")
    } else {
      Spacer(Modifier.width(16.dp))
    }

    Spacer(Modifier.width(6.dp))
    if (isTruncated) {
      Tooltip(tooltip = { Text(modelName) }) {
        Text(
          text = modelName,
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
        )
      }
    } else {
      // onTextLayout flips isTruncated when the single-line text overflows. That recomposes this
      // row into the tooltip branch above.
      Text(
        text = modelName,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        onTextLayout = { if (it.hasVisualOverflow) isTruncated = true },
      )
    }
    Spacer(Modifier.width(8.dp))
  }
}

/**
 * Non-selectable provider title with the theme's row height and semibold info-coloured text.
 */
@Composable
private fun HeaderRow(
  item: Header
) {
  val providerName = item.providerName
  Row(
    modifier =
      Modifier
        .testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.HeaderRow(providerName = providerName).root)
        .fillMaxWidth()
        .height(JewelTheme.globalMetrics.rowHeight),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = providerName,
      modifier = Modifier.padding(start = 8.dp),
      color = JewelTheme.globalColors.text.info,
      fontWeight = FontWeight.SemiBold,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
      style = JewelTheme.typography.medium,
    )
  }
}

/**
 * The 30dp spacer equals 8 + 16 + 6 from ModelOptionRow, so the label lines up with the model
 * names.
 */
@Composable
private fun NewModelsAvailableRow(
  item: ModelPickerDialogSelectableItem.NewModelsAvailableRow,
  controller: ModelPickerPopupController,
  modifier: Modifier = Modifier,
) {
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = modifier.testTag("chat.timeline.content.modelPicker.dialog.newModelsAvailable"),
  ) {
    Spacer(Modifier.width(30.dp))
    Text(text = "New models available")
  }
}

/**
 * Uses the same 30dp indent as the other action rows. Choosing it is handled by SelectableListRow
 * through the controller.
 */
@Composable
private fun ManageModelsRow(
  item: ModelPickerDialogSelectableItem.ManageModelsKey,
  controller: ModelPickerPopupController,
  modifier: Modifier = Modifier,
) {
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = modifier.testTag("chat.timeline.content.modelPicker.dialog.manageModels"),
  ) {
    Spacer(Modifier.width(30.dp))
    Text(text = "Manage models")
  }
}

/**
 * Test tags for both the row and its label are built from item.providerClass.
 */
@Composable
private fun CallbackRow(
  item: ModelPickerDialogSelectableItem.CallbackRow,
  controller: ModelPickerPopupController,
  modifier: Modifier = Modifier,
) {
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.CallbackRow(providerClass = item.providerClass).root),
  ) {
    Spacer(Modifier.width(30.dp))
    Text(
      text = item.label,
      modifier =
        Modifier.testTag(LayoutTags.Timeline.Content.QueryBox.ModelPicker.Dialog.CallbackRow(item.providerClass).label),
    )
  }
}

/**
 * The label comes from the item. The tags are fixed strings, so several onboarder rows share them.
 */
@Composable
private fun OnboarderRow(
  item: ModelPickerDialogSelectableItem.OnboarderRow,
  controller: ModelPickerPopupController,
  modifier: Modifier = Modifier,
) {
  SelectableListRow(
    item = item,
    controller = controller,
    modifier = modifier.testTag("chat.timeline.content.modelPicker.dialog.signIn"),
  ) {
    Spacer(Modifier.width(30.dp))
    Text(
      text = item.label,
      modifier = Modifier.testTag("chat.timeline.content.modelPicker.dialog.signInLabel"),
    )
  }
}

/**
 * Handles keys in the preview pass, before child rows see them. Only KeyDown events count, so key
 * releases fall through as unhandled.
 */
private fun Modifier.handlePopupHotKeys(controller: ModelPickerPopupController): Modifier =
  this.onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

    when (event.key) {
      Key.DirectionUp -> {
        controller.onSelectionMovedUp()
        true
      }
      Key.DirectionDown -> {
        controller.onSelectionMovedDown()
        true
      }
      Key.Enter,
      Key.NumPadEnter -> {
        // Enter is consumed even when nothing is selected. In that case no item is chosen.
        controller.selectedItem?.let { selectedItem -> controller.onItemChosen(selectedItem) }
        true
      }
      else -> false
    }
  }
