/*
 * Renders the embedded diff and file viewer inside a Swing frame and reads back the text areas
 * they show. A `FileChange` built from two file versions is shown side by side (original and new
 * text in two areas) and unified (one area with two-character line prefixes). A whole file is
 * shown in a read-only viewer. The split-or-unified choice is read from, and written to, the
 * "ChangeReview" diff settings as an order of tools. A second test checks that a long diff and a
 * long viewer stay within the given maximum height. Every Swing change runs on the EDT, and
 * results are polled for because layout happens asynchronously.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.intellij.diff.impl.DiffSettingsHolder
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The embedded diff shows an agent's file change in the platform's diff viewer, side by side or unified, and a whole file in a viewer. */
class PlatformDiffTest {
  @Test
  fun `a file change shows side by side and unified, a new file in an editor, and the layout chosen is kept`() {
    TestIde.withProject { project ->
      // A saved tool order naming only the unified tool asks for the unified layout.
      DiffSettingsHolder.DiffSettings.getSettings("ChangeReview").setDiffToolsOrder(listOf(UNIFIED_TOOL))
      // With only the unified tool in the saved order, split view reads as off.
      assertEquals(false, PlatformDiffSettings.isSplitView())
      // Only the second line differs between the two versions: `b` returns 2, then 3.
      val change = FileChange("s", Path.of("/p/A.kt"), null, getDiffInfo("fun a() = 1\nfun b() = 2\n", "fun a() = 1\nfun b() = 3\n"))
      val frame = JFrame()
      try {
        // The same frame is reused; its content is replaced on the EDT, split first, then unified.
        for (split in listOf(true, false)) {
          SwingUtilities.invokeAndWait {
            frame.contentPane.removeAll()
            frame.contentPane.add(ComposePanel().apply {
              setContent {
                CompositionLocalProvider(LocalProject provides project) {
                  Column { PlatformDiff("/p/A.kt", "A.kt", change, null, isSplitView = split, modifier = Modifier.height(300.dp)) }
                }
              }
            })
            frame.setSize(600, 400)
            frame.isVisible = true
          }
          val texts = awaitTexts(frame) { it.isNotEmpty() }
          // Split view shows two areas, the original and the new text; unified view shows one area
          // where unchanged lines start with two spaces, removed lines with "- " and added lines
          // with "+ ".
          if (split) assertEquals(listOf(change.originalContent, change.newContent), texts)
          else assertEquals(listOf("  fun a() = 1\n- fun b() = 2\n+ fun b() = 3\n"), texts)
        }
        // A whole new file shows in a read-only editor of its text.
        SwingUtilities.invokeAndWait {
          frame.contentPane.removeAll()
          frame.contentPane.add(ComposePanel().apply { setContent { Column { PlatformViewer(change.newContent!!, "A.kt", project, null) } } })
          // `validate` lays out the replaced content again without showing the frame a second
          // time.
          frame.validate()
        }
        assertEquals(listOf(change.newContent), awaitTexts(frame) { it == listOf(change.newContent) })
        // The toggle's choice is kept in the diff settings of change reviews.
        PlatformDiffSettings.updateSplitView(true)
        // Turning split view on must put the simple tool ahead of the unified one in the saved
        // order; its name is the unified tool's name with "Unified" replaced by "Simple".
        assertEquals(true, PlatformDiffSettings.isSplitView())
        assertEquals(listOf(UNIFIED_TOOL.replace("Unified", "Simple"), UNIFIED_TOOL), DiffSettingsHolder.DiffSettings.getSettings("ChangeReview").diffToolsOrder)
      } finally {
        // The frame is disposed even when an assertion fails.
        SwingUtilities.invokeAndWait { frame.dispose() }
      }
    }
  }

  @Test
  fun `a diff taller than its maximum height is shown at the maximum height`() {
    TestIde.withProject { project ->
      val before = (1..300).joinToString("") { "val v$it = $it\n" }
      val change = FileChange("s", Path.of("/p/B.kt"), null, getDiffInfo(before, before.replace("val v7 = 7", "val v7 = 8")))
      val frame = JFrame()
      try {
        SwingUtilities.invokeAndWait {
          frame.contentPane.add(ComposePanel().apply {
            setContent {
              CompositionLocalProvider(LocalProject provides project) {
                Column { PlatformDiff("/p/B.kt", "B.kt", change, null, isSplitView = false, maxHeight = 120.dp) }
              }
            }
          })
          frame.setSize(600, 900)
          frame.isVisible = true
        }
        awaitTexts(frame) { it.isNotEmpty() }
        var height = 0
        val deadline = System.currentTimeMillis() + 10_000
        // The height is polled every 50 ms for up to 10 seconds until it is between 1 and 120;
        // zero means not yet laid out.
        while (height !in 1..120 && System.currentTimeMillis() < deadline) {
          Thread.sleep(50)
          SwingUtilities.invokeAndWait { height = UIUtil.findComponentOfType(frame.contentPane, FocusPassThrough::class.java)?.height ?: 0 }
        }
        assertTrue(height in 1..120, "height $height")
        // So is a whole file's viewer, also once its editor is laid out.
        SwingUtilities.invokeAndWait {
          frame.contentPane.removeAll()
          frame.contentPane.add(ComposePanel().apply { setContent { Column { PlatformViewer(before, "B.kt", project, null, maxHeight = 120.dp) } } })
          frame.validate()
        }
        // Once the viewer's text shows, the first showing text area is taken as the viewer's.
        val area = awaitTexts(frame) { it == listOf(before) }.let { areas(frame.contentPane).first { it.isShowing } }
        var tallest = 0
        // The height is sampled 40 times, about 2 seconds in all, and the largest value is kept,
        // so growth after the first layout still fails the check.
        repeat(40) {
          Thread.sleep(50)
          SwingUtilities.invokeAndWait { tallest = maxOf(tallest, SwingUtilities.getAncestorOfClass(JScrollPane::class.java, area).height) }
        }
        assertTrue(tallest in 1..120, "viewer height $tallest")
      } finally {
        SwingUtilities.invokeAndWait { frame.dispose() }
      }
    }
  }

  /**
   * The class name of the unified diff tool as it appears in the saved tool order.
   */
  private val UNIFIED_TOOL = "com.android.studio.ml.bot.ui.compose.components.ToolbarFreeUnifiedDiffTool"

  /** The texts of the text areas in [frame] once they meet [condition] (up to 30 s). */
  private fun awaitTexts(frame: JFrame, condition: (List<String>) -> Boolean): List<String> {
    // The texts of the showing areas are read on the EDT every 50 ms; on timeout the last texts
    // read go into the AssertionError.
    val deadline = System.currentTimeMillis() + 30_000
    var texts = emptyList<String>()
    while (System.currentTimeMillis() < deadline) {
      SwingUtilities.invokeAndWait { texts = areas(frame.contentPane).filter { it.isShowing }.map { it.text } }
      if (condition(texts)) return texts
      Thread.sleep(50)
    }
    throw AssertionError("No diff shown in time; showing: $texts")
  }

  /**
   * Collects text areas depth-first, hidden ones included; callers filter for `isShowing`.
   */
  private fun areas(c: Component): List<JTextArea> =
    (if (c is JTextArea) listOf(c) else emptyList()) + ((c as? Container)?.components.orEmpty().flatMap { areas(it) })
}
