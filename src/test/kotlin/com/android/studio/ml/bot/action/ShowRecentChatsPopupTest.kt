/*
 * Drives the chat tool window through Swing. It shows the tool window, puts its component in a
 * JFrame, finds the title button by its text and presses it with synthetic mouse events. The popup
 * is taken to be any visible JWindow that contains a ComposePanel, and it is polled from
 * Window.getWindows() because it opens asynchronously. The test checks that the popup sits below
 * the button, then closes it once with a press on the frame and once with Escape, and disposes the
 * frame in finally.
 */
package com.android.studio.ml.bot.action

import androidx.compose.ui.awt.ComposePanel
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JWindow
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.ToolWindowImpl
import testsupport.TestIde

/** The chat tool window's "Show Recent Chats" title action: its popup opens under the button and closes on a click outside or Escape. */
class ShowRecentChatsPopupTest {
  /**
   * Flattens the component tree depth-first, with the component itself first, so lookups reach
   * nested children such as a ComposePanel inside a popup.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  private fun press(component: Component) = SwingUtilities.invokeAndWait {
    // Sends a single MOUSE_PRESSED with button 1 at (5, 5) on the EDT; no release or click
    // follows, so whatever reacts here must react to the press alone.
    component.dispatchEvent(MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1))
  }

  /**
   * Polls every 50 ms for up to 30 seconds until whether a popup is showing equals showing. It
   * returns the popup when opening and null once closed, and otherwise throws AssertionError.
   */
  private fun awaitPopup(showing: Boolean): JWindow? {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
      val popup = Window.getWindows().filterIsInstance<JWindow>().firstOrNull { w -> w.isVisible && w.all().any { it is ComposePanel } }
      if ((popup != null) == showing) return popup
      Thread.sleep(50)
    }
    throw AssertionError("The recent-chats popup did not ${if (showing) "open" else "close"} in time")
  }

  @Test
  fun `the title action opens the recent chats under its button, and a click in the window or Escape closes them`() {
    TestIde.withProject { project ->
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!! as ToolWindowImpl
      toolWindow.show()
      assertTrue(toolWindow.titleActions.single() is ShowRecentChatsAction)
      lateinit var frame: JFrame
      // Hosting the component in a visible frame gives the button a screen location, which
      // locationOnScreen needs below.
      SwingUtilities.invokeAndWait { frame = JFrame().apply { add(toolWindow.component); pack(); isVisible = true } }
      try {
        val deadline = System.currentTimeMillis() + 30_000
        var button: JButton? = null
        // The title button appears asynchronously, so it is searched for every 50 ms for up to 30
        // seconds; if it never appears, button!! fails.
        while (button == null && System.currentTimeMillis() < deadline) {
          button = frame.contentPane.all().filterIsInstance<JButton>().firstOrNull { it.text == "Show Recent Chats" }
          Thread.sleep(50)
        }
        press(button!!)
        val popup = awaitPopup(showing = true)!!
        // The popup's top must be at or below the button's bottom edge: a button at y 100 with
        // height 24 needs popup.y of at least 124.
        assertTrue(popup.y >= button.locationOnScreen.y + button.height, "the popup shows under the button")

        // A press on the frame's content pane, outside the popup, must close it.
        press(frame.contentPane)
        awaitPopup(showing = false)

        // Escape closes it too, wherever the focus is.
        press(button)
        val again = awaitPopup(showing = true)!!
        SwingUtilities.invokeAndWait {
          again.dispatchEvent(KeyEvent(again, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))
        }
        awaitPopup(showing = false)
      } finally {
        SwingUtilities.invokeAndWait { frame.dispose() }
      }
    }
  }
}
