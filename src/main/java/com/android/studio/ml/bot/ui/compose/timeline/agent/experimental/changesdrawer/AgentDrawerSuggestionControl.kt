package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.messages.ColorSchemeUpdater
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.CodeFolder
import com.android.studio.ml.suggestion.controls.CodeSnippetLabel
import com.android.studio.ml.suggestion.controls.DocRenderEnforcer
import com.android.studio.ml.suggestion.controls.visibleAreaWithoutStickyLines
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsOriginalLines
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.diff.fragments.DiffFragment
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diff.DiffColors
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.util.EventDispatcher
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import java.awt.Color
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.EventListener
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.plaf.basic.BasicButtonUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * Represents a single AI-suggested code modification directly within the editor.
 */
class AgentDrawerSuggestionControl(
  private val project: Project,
  private val editor: Editor,
  val chunk: AnchoredDiffChunk,
  private val virtualFile: VirtualFile,
) : Disposable.Default {

  @VisibleForTesting internal val toolbarNavigationPanel = NavigationPanel(this)
  internal var toolbarBalloon: Balloon? = null

  private var toolbarComponent: JComponent? = null
  @VisibleForTesting internal var isActive: Boolean = false
  internal var isSelected: Boolean = false
  private var lastRenderedSelectedState: Boolean? = null
  internal var session: AgentDrawerEditorSuggestionControlSession? = null

  private val resolved = AtomicBoolean()
  private val listeners = EventDispatcher.create(Listener::class.java)
  @VisibleForTesting internal var removedLineInlayComponent: JPanel? = null
  @VisibleForTesting internal var removedLineInlay: Inlay<*>? = null
  private var lastInlayContent: String? = null
  private var lastInlayRows: List<CodeDisplayRow>? = null
  private var isInsertionOnly: Boolean = false
  private var highlighter: InsertedLineHighlighter? = null
  private var isDisposed: Boolean = false

  /** Listens for resizes of the entire Editor component to reposition the balloon tooltip. */
  private val componentListener =
    object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) {
        toolbarBalloon?.revalidate()
      }
    }

  init {
    // Refresh the UI when the document changes at or before the end of the inserted range.
    editor.document.addDocumentListener(
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          if (isDisposed) {
            return
          }
          // Edits strictly after the end of the inserted range cannot move or change it, so they
          // are ignored. Edits at or before the end, or any edit once the marker is invalid,
          // trigger a refresh.
          if (insertedRangeMarker.isValid && event.offset > insertedRangeMarker.endOffset) {
            return
          }
          // The refresh is deferred to a later EDT event, and disposal may happen in between, so
          // the flag is checked again inside.
          application.invokeLater {
            if (isDisposed) {
              return@invokeLater
            }
            updateAll()
          }
        }
      },
      this,
    )
    // The scope is tied to this control, so collection of theme updates stops when the control is
    // disposed.
    createCoroutineScope(this).launch(Dispatchers.EDT) {
      service<ColorSchemeUpdater>().updateRequests.collect { onThemeChanged() }
    }
    // This listener is not bound to a Disposable, so dispose() must remove it by hand.
    editor.component.addComponentListener(componentListener)
  }

  companion object {
    /** [TextAttributesKey] for the background color of removed lines. */
    internal val oldTextAttributesKey = DiffColors.DIFF_CONFLICT

    /** [TextAttributesKey] for the background color of added text. */
    internal val newTextAttributesKey = DiffColors.DIFF_INSERTED

    /**
     * These keys are resolved through the editor's color scheme, so the colors of the Keep and
     * Revert buttons follow the current scheme.
     */
    private val keepButtonTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("AGENT_DRAWER_SUGGESTION_KEEP_BUTTON")

    private val revertButtonTextAttributesKey =
      TextAttributesKey.createTextAttributesKey("AGENT_DRAWER_SUGGESTION_REVERT_BUTTON")
  }

  val insertedRangeMarker: RangeMarker
    get() = chunk.rangeMarker

  private val originalContent: String
    get() = chunk.originalContent

  /**
   * Checks if the inserted or the original content is considered significant for a "keep or
   * revert" control.
   *
   * Content that consists only of import statements is not considered significant.
   */
  fun isInteresting(): Boolean {
    if (!insertedRangeMarker.isValid) return false

    with(editor.document.getText(insertedRangeMarker.textRange)) {
      // The control is interesting if either side is significant. A pure deletion, where the
      // inserted text is blank, still counts when the removed text has code.
      return isSignificant(this) || isSignificant(originalContent)
    }
  }

  /**
   * Only the first and last non-blank lines are inspected. For example, "import a\nfoo()\nimport
   * b" is reported as not significant, while "import a\nfoo()" is significant.
   */
  private fun isSignificant(text: String): Boolean {
    var firstIdx = 0
    while (firstIdx < text.length && text[firstIdx].isWhitespace()) {
      firstIdx++
    }
    if (firstIdx == text.length) {
      return false // entirely empty
    }

    if (!text.startsWith("import ", firstIdx)) {
      return true // first non-blank line is not an import
    }

    var lastIdx = text.length - 1
    while (lastIdx >= 0 && text[lastIdx].isWhitespace()) {
      lastIdx--
    }
    if (lastIdx < 0) {
      return false // (sanity: empty snippet, but should not happen due earlier checks)
    }

    // Find the beginning of the last non-blank line.
    var lastLineStart = lastIdx
    // Walks back to the character just after the previous '\n', or to 0 when the last non-blank
    // line is also the first line.
    while (lastLineStart > 0 && text[lastLineStart - 1] != '\n') {
      lastLineStart--
    }
    return if (!text.startsWith("import ", lastLineStart)) {
      // First non-blank line is an import, but the last one is not.
      true
    } else {
      // Both the first and the last non-blank lines are imports.
      false
    }
  }

  fun setSession(session: AgentDrawerEditorSuggestionControlSession) {
    this.session = session
    toolbarNavigationPanel.attachToSession(session)
    // Every change to the selected or hovered control recomputes both flags, then redraws
    // highlights and the toolbar. A control is active when it is selected or hovered.
    createCoroutineScope(this).launch(Dispatchers.EDT) {
      combine(session.selectedControl, session.hoveredControl) { selected, hovered ->
          selected to hovered
        }
        .collect { (selected, hovered) ->
          isSelected = selected === this@AgentDrawerSuggestionControl
          isActive = isSelected || hovered === this@AgentDrawerSuggestionControl
          updateAll()
          updateToolbarVisibility()
        }
    }
  }

  /** Called by the theme listener when theme is changed. */
  internal fun onThemeChanged() {
    if (isDisposed) {
      return
    }
    // Clearing both caches makes the next updateAll take the full path, so the inlay rows are
    // rebuilt with the new scheme colors.
    lastInlayRows = null
    lastInlayContent = null
    highlighter?.recreateAll()
    updateAll()
    removedLineInlayComponent?.also { component -> SwingUtilities.updateComponentTreeUI(component) }

    SwingUtilities.updateComponentTreeUI(toolbarNavigationPanel)
    toolbarComponent?.also { toolbar -> SwingUtilities.updateComponentTreeUI(toolbar) }
  }

  /** Adds a listener for control events. */
  fun addListener(listener: Listener, parentDisposable: Disposable? = null) {
    if (parentDisposable == null) {
      listeners.addListener(listener)
    } else {
      listeners.addListener(listener, parentDisposable)
    }
  }

  /** Resolves the control as accepted and notifies the listeners once. */
  @VisibleForTesting
  internal fun accept() {
    // The flag is shared by accept and reject, so only the first of them notifies listeners. Later
    // calls of either kind do nothing.
    if (resolved.compareAndSet(false, true)) {
      listeners.multicaster.onAccept()
    }
  }

  @VisibleForTesting
  /** Resolves the control as rejected and notifies the listeners once. */
  internal fun reject() {
    if (resolved.compareAndSet(false, true)) {
      listeners.multicaster.onReject()
    }
  }

  /** Returns true if the change is currently visible in the editor. */
  @RequiresEdt
  private fun isVisible(): Boolean =
    runReadAction {
      if (!insertedRangeMarker.isValid) {
        return@runReadAction false
      }
      val visibleArea = editor.visibleAreaWithoutStickyLines()
      // True when any part of the range overlaps the visible area vertically, not only when all of
      // it does.
      editor.offsetToXY(insertedRangeMarker.endOffset).y >= visibleArea.y &&
        editor.offsetToXY(insertedRangeMarker.startOffset).y <=
          visibleArea.y + visibleArea.height
    }

  private fun scrollIntoView() {
    // A range that is already partly on screen is left where it is, so the view does not jump.
    if (isVisible()) return
    editor.scrollingModel.scrollTo(
      editor.offsetToLogicalPosition(insertedRangeMarker.startOffset),
      ScrollType.CENTER,
    )
  }

  fun show(): Boolean {
    // This range is captured once. The caret checks below use this snapshot, not the live marker,
    // even after later edits.
    val insertedTextRange = insertedRangeMarker.textRange
    // Make sure the range is not folded in the editor.
    CodeFolder.ensureExpanded(editor, insertedTextRange)

    DocRenderEnforcer(editor, insertedRangeMarker, this)

    val document = editor.document
    val insertedLineStart = document.getLineNumber(insertedTextRange.startOffset)
    highlighter =
      InsertedLineHighlighter(editor, insertedRangeMarker, originalContent).also {
        Disposer.register(this, it)
      }
    // The component is null when there is no original content. In that case no inlay is added.
    val inlayComponent = createRemovedLineInlayComponent()
    if (inlayComponent != null) {
      // The inlay sits at the start of the first inserted line and is shown above it, so the
      // removed lines appear right before their replacement.
      val offsetForInlays = document.getLineStartOffset(insertedLineStart)
      val inlay =
        editor.addComponentInlay(
          offsetForInlays,
          InlayProperties().showAbove(true).priority(2),
          inlayComponent,
          ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH,
        )
      // If the inlay cannot be added, the control disposes itself and reports false. The caller
      // must not use it after that.
      if (inlay == null) {
        Disposer.dispose(this@AgentDrawerSuggestionControl)
        return false
      }
      removedLineInlay = inlay
      Disposer.register(this, inlay)
    }

    // Update the inline diff highlights.
    updateAll()
    // Listen for scrolling or selection changes.
    editor.scrollingModel.addVisibleAreaListener({ updateToolbarVisibility() }, this)
    project.messageBus
      .connect(this)
      .subscribe(
        FileEditorManagerListener.FILE_EDITOR_MANAGER,
        object : FileEditorManagerListener {
          override fun selectionChanged(event: FileEditorManagerEvent) {
            updateToolbarVisibility()
          }
        },
      )
    updateToolbarVisibility()

    editor.caretModel.addCaretListener(
      object : CaretListener {
        override fun caretPositionChanged(event: CaretEvent) {
          val caret = event.caret ?: return
          if (insertedTextRange.contains(caret.offset)) {
            session?.setSelectedControl(this@AgentDrawerSuggestionControl, false)
          }
        }
      },
      this,
    )

    // The listener only sees future caret moves. A caret that already sits inside the range must
    // be handled here.
    if (editor.caretModel.allCarets.any { insertedTextRange.contains(it.offset) }) {
      session?.setSelectedControl(this, false)
    }

    return true
  }

  /**
   * Creates the UI component for the inlay that shows the original removed lines of code. This
   * component is only created if the suggestion replaced existing text (i.e., `originalContent` is
   * not empty).
   *
   * @return A [JPanel] for display in the inlay, or null if there is no original content to show.
   */
  private fun createRemovedLineInlayComponent(): JPanel? {
    if (chunk.originalContent.isEmpty()) return null
    return object : JPanel() {
        override fun getBackground(): Color? {
          if (editor == null) {
            return super.getBackground()
          }
          // With a 0.4 balance the diff background is blended toward the editor's default
          // background.
          return editor.colorsScheme
            .getAttributes(oldTextAttributesKey)
            .backgroundColor
            ?.let { ColorUtil.mix(it, editor.colorsScheme.defaultBackground, 0.4) }
        }
      }
      .apply {
        removedLineInlayComponent = this
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = true

        val mouseAdapter =
          object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
              session?.setSelectedControl(this@AgentDrawerSuggestionControl, true)
            }

            override fun mouseEntered(e: MouseEvent) {
              session?.setHoveredControl(this@AgentDrawerSuggestionControl)
            }

            override fun mouseExited(e: MouseEvent) {
              session?.setHoveredControl(null)
            }

            override fun mouseMoved(e: MouseEvent) {
              session?.setHoveredControl(this@AgentDrawerSuggestionControl)
            }
          }
        // mouseMoved is only delivered to motion listeners, so the same adapter is registered
        // twice.
        addMouseListener(mouseAdapter)
        addMouseMotionListener(mouseAdapter)
      }
  }

  /**
   * Performs a full update of the UI, recalculating the diff and updating all visual elements.
   *
   * This method first checks if the underlying document content has changed since the last update.
   * If the content is unchanged, it only performs a lightweight update of the inline highlights. If
   * the content has changed, it triggers a full update which includes recalculating word-level
   * diffs and updating the inlay component.
   */
  private fun updateAll() {
    if (isDisposed) {
      return
    }
    if (!insertedRangeMarker.isValid) {
      return
    }
    val currentContent = editor.document.getText(insertedRangeMarker.textRange)
    // The lightweight path needs both caches to be filled. After a theme change or on the first
    // call, the full path runs.
    if (currentContent == lastInlayContent && lastInlayRows != null) {
      highlighter?.update(null, isInsertionOnly) // Lightweight update, the text is unchanged.
    } else {
      // Full update because the underlying text has changed. This also occurs once on initial show.
      lastInlayContent = currentContent
      val wordDiff = getWordDiffs(originalContent, currentContent)
      // The change is a pure insertion if no word-diff fragment removes original text and the
      // original content spans at most one line.
      isInsertionOnly =
        wordDiff.isNotEmpty() &&
          wordDiff.all { it.startOffset1 == it.endOffset1 } &&
          !originalContent.trimEnd('\n', '\r').contains('\n')
      updateInlay(wordDiff, isInsertionOnly)
      highlighter?.update(wordDiff, isInsertionOnly)
    }
  }

  /**
   * Updates the inlay to display the original removed lines, with highlighting for the specific
   * words that were changed. This method is called by `updateAll` when the suggestion involves
   * removing or replacing existing text.
   *
   * The word-diff information is converted by `createHighlightedRowsOriginalLines` into a list of
   * `CodeDisplayRow` objects for the original code, and one line-height panel is built per row.
   *
   * @param wordDiff The list of word-level differences between the original and current content.
   * @param isOnlyInsertions A flag indicating if the suggestion contains only pure insertions. If
   *   true, the inlay is hidden to avoid empty space, as the inline insertion highlighter is
   *   sufficient.
   */
  private fun updateInlay(wordDiff: List<DiffFragment>, isOnlyInsertions: Boolean = false) {
    val inlayComponent = removedLineInlayComponent ?: return
    if (!insertedRangeMarker.isValid) {
      return
    }
    if (isOnlyInsertions) {
      inlayComponent.isVisible = false
      inlayComponent.removeAll()
      lastInlayRows = null
      inlayComponent.revalidate()
      inlayComponent.repaint()
      return
    }
    inlayComponent.isVisible = true

    val rows = createHighlightedRowsOriginalLines(chunk, project, virtualFile, wordDiff)
    // Rebuilding the Swing rows is skipped when the computed rows equal the ones last rendered.
    if (rows == lastInlayRows) {
      // Optimization: Semantic content of rows didn't actually change.
      return
    }
    lastInlayRows = rows
    inlayComponent.removeAll()

    rows.forEach { row ->
      inlayComponent.add(
        JPanelWithEditorLineHeight(this@AgentDrawerSuggestionControl.editor, oldTextAttributesKey)
          .apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false

            row.snippets.forEach { snippet ->
              add(CodeSnippetLabel(snippet, oldTextAttributesKey, this@AgentDrawerSuggestionControl.editor))
            }
            // The glue keeps the snippets left-aligned inside the stretched row.
            add(Box.createHorizontalGlue())
          }
      )
    }

    inlayComponent.revalidate()
    inlayComponent.repaint()
  }

  /**
   * Shows, recreates, hides or revalidates the toolbar balloon depending on [shouldShowToolbar]
   * and the selection state it was last rendered with.
   */
  internal fun updateToolbarVisibility() {
    val shouldShow = shouldShowToolbar()
    // The toolbar buttons fix their shortcut display from isSelected at construction. The balloon
    // is therefore rebuilt, not just revalidated, whenever the selection state differs from the
    // last rendered one.
    if (
      shouldShow && (toolbarBalloon == null || isSelected != lastRenderedSelectedState /* stale */)
    ) {
      toolbarBalloon?.also { Disposer.dispose(it) }
      toolbarBalloon = createAndShowToolbarBalloon()
      lastRenderedSelectedState = isSelected
    } else if (!shouldShow && toolbarBalloon != null) {
      toolbarBalloon?.also { Disposer.dispose(it) }
      toolbarBalloon = null
      // Resetting this makes the next show always build a fresh balloon.
      lastRenderedSelectedState = null
    } else {
      toolbarBalloon?.revalidate()
    }
  }

  /**
   * Checks if the mouse cursor is positioned over the area associated with this control. This
   * allows the control to remain active even when the cursor moves away from the exact inserted
   * text, provided it is hovering over UI elements related to the control (like the removed-lines
   * inlay).
   */
  internal fun isMouseOverTargetRegion(offset: Int, inlay: Inlay<*>?): Boolean {
    if (!insertedRangeMarker.isValid) {
      return false
    }

    // If the mouse is over the removed-lines inlay, it's always for this control.
    if (inlay != null && inlay == removedLineInlay) {
      return true
    }

    val doc = editor.document

    // We are hovering over a regular line. An invalid offset means mouse isn't over a specific
    // offset (e.g., in the block area of an inlay).
    if (offset < 0 || offset >= doc.textLength) {
      return false
    }

    val startOffset = insertedRangeMarker.startOffset
    val endOffset = insertedRangeMarker.endOffset
    val startLine = doc.getLineNumber(startOffset)
    var endLine = doc.getLineNumber(endOffset)

    // If the insertion ends exactly at the beginning of a line, the visual end line is the
    // previous one.
    if (endLine > startLine && doc.getLineStartOffset(endLine) == endOffset) {
      endLine--
    }

    val mouseLine = doc.getLineNumber(offset)

    // Return true if hovering anywhere over the inserted text block.
    if (mouseLine in startLine..endLine) {
      return true
    }

    // Check if this control is active. A control is active if it's the session's selected control,
    // the currently hovered control, or this.isActive is true.
    val selectedControl = session?.selectedControl?.value
    val hoveredControl = session?.hoveredControl?.value
    val isActuallyActive = this.isActive || selectedControl === this || hoveredControl === this

    // If the control is active, also return true for the line above the inserted text block. This
    // allows the mouse to hover over the area where the inline toolbar appears (typically just
    // above the block).
    if (isActuallyActive && mouseLine == (startLine - 1).coerceAtLeast(0)) {
      return true
    }

    return false
  }

  /**
   * Determines if the toolbar should be visible: the control must be active, its editor must be the
   * selected one, and the line before the inserted range must be within the visible area.
   */
  private fun shouldShowToolbar(): Boolean {
    if (isDisposed) return false
    // Hide if the control is not active.
    if (!isActive) return false // Per-control visibility flag.

    // Hide if the editor is not the currently selected one.
    if (FileEditorManager.getInstance(project).selectedTextEditor != editor) return false

    // Hide if the toolbar's target line is not visible in the viewport.
    val visibleArea = editor.visibleAreaWithoutStickyLines()
    // Stepping back one character lands on the previous line only when the range starts at a line
    // start. Otherwise the point is on the range's own first line.
    val pointOnLineBefore =
      editor.offsetToXY((insertedRangeMarker.startOffset - 1).coerceAtLeast(0)) // One above a diff.
    // The whole line height must fit in the viewport, not just its top edge.
    if (
      pointOnLineBefore.y < visibleArea.y ||
        pointOnLineBefore.y + editor.lineHeight > visibleArea.y + visibleArea.height
    ) {
      return false
    }

    // If all checks pass, the toolbar can be shown.
    return true
  }

  private fun createAndShowToolbarBalloon(): Balloon? {
    val toolbarComponent = createToolbarComponent()
    val balloonBuilder =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(toolbarComponent)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setHideOnAction(false)
        .setAnimationCycle(0)
        .setShowCallout(false)
        .setBorderInsets(JBUI.emptyInsets())
        .setShadow(false)

    val balloon = balloonBuilder.createBalloon()
    // Registration fails once this control is disposed. The new balloon is then disposed at once,
    // and null is stored instead of a live popup.
    if (Disposer.tryRegister(this@AgentDrawerSuggestionControl, balloon)) {
      balloon.show(
        ToolbarPositionTracker(toolbarComponent),
        Balloon.Position.below, // Position BELOW the targeted line
      )
    } else {
      Disposer.dispose(balloon)
      return null
    }
    return balloon
  }

  /**
   * Creates the UI component for the floating toolbar. The toolbar contains the navigation panel
   * and "Keep" and "Revert" buttons, which are styled by using `TextAttributesKey`s that take the
   * editor's color scheme into account.
   */
  private fun createToolbarComponent(): JComponent {
    val branding = DefaultBrandingProviderFactory.forFirstParty()
    val panel = JPanel()
    toolbarComponent = panel
    panel.layout = BoxLayout(panel, BoxLayout.X_AXIS)
    panel.add(toolbarNavigationPanel)
    panel.add(Box.createHorizontalStrut(5))
    panel.add(
      ToolbarButton(
        branding.diffInEditorKeep,
        AllIcons.General.GreenCheckmark,
        editor,
        keepButtonTextAttributesKey,
        "sml.KeepChange",
        isSelected,
        ::accept,
      )
    )
    panel.add(
      ToolbarButton(
        branding.diffInEditorRevert,
        AllIcons.Actions.Rollback,
        editor,
        revertButtonTextAttributesKey,
        "sml.RevertChange",
        isSelected,
        ::reject,
      )
    )
    return panel
  }

  /**
   * Calculate the location for the balloon's top-left corner. Its horizontal midpoint is placed at
   * the viewport's right edge, and it is vertically centered on the bottom of the line *before* the
   * insertion range.
   */
  private fun calculateToolbarTopLeft(content: JComponent): RelativePoint {
    val document = editor.document
    val diffStartOffset = insertedRangeMarker.startOffset
    // An invalid or out-of-range start falls back to the content component's origin.
    if (!insertedRangeMarker.isValid || diffStartOffset < 0 || diffStartOffset > document.textLength)
      return RelativePoint(editor.contentComponent, Point(0, 0))

    val diffStartLine = document.getLineNumber(diffStartOffset)
    val anchorLineStartPoint =
      if (diffStartLine > 0) {
        // Anchor on the line *before* the diff.
        val anchorLineStartOffset = document.getLineStartOffset(diffStartLine - 1)
        // Adding lineHeight moves the anchor to the bottom edge of the line before the diff.
        editor.offsetToXY(anchorLineStartOffset).let { Point(it.x, it.y + editor.lineHeight) }
      } else {
        // If diff is on the first line, anchor on the first line itself.
        editor.offsetToXY(0)
      }

    // This cast throws ClassCastException for an editor that is not an EditorEx.
    val editorEx = editor as EditorEx
    val scrollPane = editorEx.scrollPane

    val availableWidth = editor.viewportWidthWithoutScroll()
    // Position toolbar so its midpoint is at the right edge of the viewport.
    val halfToolbarWidth = (content.width + 1) / 2
    val xPos = scrollPane.horizontalScrollBar.value + availableWidth - halfToolbarWidth
    val yPos = anchorLineStartPoint.y - (content.height / 2)
    return RelativePoint(editorEx.contentComponent, Point(xPos, yPos))
  }

  override fun dispose() {
    // Queued refreshes, listeners and shouldShowToolbar check this flag, so they become no-ops
    // after disposal.
    isDisposed = true
    editor.component.removeComponentListener(componentListener)
  }

  /** A [PositionTracker] for the toolbar [Balloon]. */
  internal inner class ToolbarPositionTracker(private val content: JComponent) :
    PositionTracker<Balloon>(editor.contentComponent) {

    init {
      content.addComponentListener(
        object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            toolbarBalloon?.revalidate()
          }
        }
      )
    }

    override fun recalculateLocation(balloon: Balloon): RelativePoint {
      return calculateToolbarTopLeft(content)
    }
  }

  /** An optional listener for control lifecycle events. */
  interface Listener : EventListener {
    /** Called when the control is accepted. */
    fun onAccept() {}

    /** Called when the control is reverted. */
    fun onReject() {}
  }

  /** A panel for navigating between multiple suggestion controls. */
  @VisibleForTesting
  class NavigationPanel(private val control: AgentDrawerSuggestionControl) : JPanel() {
    private var previousControl: AgentDrawerSuggestionControl? = null
    private var nextControl: AgentDrawerSuggestionControl? = null
    private var session: AgentDrawerEditorSuggestionControlSession? = null

    @VisibleForTesting val label = JBLabel()

    @VisibleForTesting
    val prevButton: JButton =
      ToolbarButton(
        null,
        AllIcons.Actions.PreviousOccurence,
        control.editor,
        null,
        IdeActions.ACTION_PREVIOUS_DIFF,
      ) {
        previousControl?.let {
          it.scrollIntoView()
          session?.setSelectedControl(it, true)
        }
      }

    @VisibleForTesting
    val nextButton: JButton =
      ToolbarButton(
        null,
        AllIcons.Actions.NextOccurence,
        control.editor,
        null,
        IdeActions.ACTION_NEXT_DIFF,
      ) {
        nextControl?.let {
          it.scrollIntoView()
          session?.setSelectedControl(it, true)
        }
      }

    init {
      layout = BoxLayout(this, BoxLayout.X_AXIS)
      isVisible = false
      add(prevButton)
      add(label)
      add(nextButton)
    }

    private fun update(controls: List<AgentDrawerSuggestionControl>) {
      val currentIndex = controls.indexOf(control)
      val count = controls.size
      // The panel is hidden when this control is not in the session list or when fewer than two
      // controls exist.
      if (currentIndex != -1 && count >= 2) {
        label.text =
          SmlBundle.message(
            "sml.studiobot.timeline.changesDrawer.inEditor.changeNavigation",
            currentIndex + 1,
            count,
          )
        // Navigation wraps around at both ends. With three controls and this one at index 0, the
        // previous control is index 2 and the next is index 1.
        previousControl = controls[(currentIndex - 1 + count) % count]
        nextControl = controls[(currentIndex + 1) % count]
        isVisible = true
      } else {
        isVisible = false
        previousControl = null
        nextControl = null
      }
    }

    fun attachToSession(session: AgentDrawerEditorSuggestionControlSession) {
      this.session = session
      createCoroutineScope(control).launch(Dispatchers.EDT) {
        session.controls.collect { update(it) }
      }
    }
  }

  private class ToolbarButton(
    text: String?,
    icon: Icon,
    private val editor: Editor,
    private val textAttributesKey: TextAttributesKey?,
    private val actionId: String? = null,
    private val showShortcut: Boolean = true,
    onClick: () -> Unit,
  ) : JButton(text, icon) {
    init {
      // The horizontal padding scales with the editor's line height, at a quarter of it on each
      // side.
      border = JBUI.Borders.empty(0, editor.lineHeight / 4)
      disabledIcon = IconLoader.getDisabledIcon(icon)

      updateShortcutInfo(text)
      ui = BasicButtonUI()
      addActionListener { onClick() }
    }

    private fun updateShortcutInfo(baseText: String?) {
      // Shortcut text is looked up only when showShortcut is set. For the Keep and Revert buttons
      // this is the selection state at creation time.
      val shortcutText = if (showShortcut) actionId?.let(::getActionShortcutText) else null
      if (shortcutText == null) {
        text = baseText
        toolTipText = baseText
        return
      }

      // A button with no text stays icon-only. The shortcut then appears only in its tooltip.
      if (baseText.isNullOrEmpty().not()) {
        val infoForeground = JBColor.namedColor("Component.infoForeground", 0x888888)
        val shortcutColor =
          if (JBColor.isBright().not() && textAttributesKey != null) {
            val c1 = foreground
            val c2 = background
            if (c1 != null && c2 != null) {
              ColorUtil.mix(c1, c2, 0.6)
            } else {
              infoForeground
            }
          } else {
            infoForeground
          }
        text = getShortcutHtml(baseText!!, shortcutText, shortcutColor)
      }
      toolTipText = if (baseText.isNullOrEmpty()) shortcutText else "$baseText $shortcutText"
    }

    /**
     * Height is pinned to the editor line height so the toolbar lines up with editor text.
     */
    override fun getPreferredSize()  = super.getPreferredSize()?.let { Dimension(it.width, editor.lineHeight) }
    override fun getMaximumSize() = super.getMaximumSize()?.let { Dimension(it.width, editor.lineHeight) }
    override fun getMinimumSize() = super.getMinimumSize()?.let { Dimension(it.width, editor.lineHeight) }

    /**
     * When a key is given and the scheme defines a color for it, that color overrides the
     * look-and-feel default.
     */
    override fun getBackground(): Color? =
      textAttributesKey?.let { editor.colorsScheme.getAttributes(it).backgroundColor } ?: super.getBackground()

    override fun getForeground(): Color? =
      textAttributesKey?.let { editor.colorsScheme.getAttributes(it).foregroundColor } ?: super.getForeground()
  }

  /** A JPanel with a fixed preferred size matching the editor's line height. */
  private class JPanelWithEditorLineHeight(
    private val editor: Editor,
    private val backgroundAttributesKey: TextAttributesKey,
  ) : JPanel() {
    override fun getPreferredSize() = super.getPreferredSize()?.let { Dimension(it.width, editor.lineHeight) }
    /**
     * The unbounded maximum width lets each row stretch across the whole inlay in the vertical
     * BoxLayout.
     */
    override fun getMaximumSize() = super.getMaximumSize()?.let { Dimension(Int.MAX_VALUE, editor.lineHeight) }
    override fun getMinimumSize() = super.getMinimumSize()?.let { Dimension(it.width, editor.lineHeight) }
    override fun getBackground() : Color? =
      // The editor is not yet set while the JPanel constructor runs.
      if (editor == null) {
        super.getBackground()
      } else {
        editor
          .colorsScheme
          .getAttributes(backgroundAttributesKey)
          ?.backgroundColor
          ?.let {
            ColorUtil.mix(it, editor.colorsScheme.defaultBackground, 0.4)
          }
      }
  }
}
