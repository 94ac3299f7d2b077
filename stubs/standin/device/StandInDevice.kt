// Stands in for a connected Android device (adb and the device's UI): it runs no app; it records
// the input actions, waits and deployments sent to it, and its UI state is what those leave behind
// (the app deployed, the text typed, the last point tapped, the keys pressed).
package standin.device

import java.util.concurrent.CopyOnWriteArrayList

object StandInDevice {
  private val recorded = CopyOnWriteArrayList<String>()

  /** Everything sent to the device, in order ("input tap 10 20", "wait 1", "deploy app"...). */
  val actions: List<String>
    get() = recorded.toList()

  fun send(action: String) {
    recorded += action.trim()
  }

  fun clear() {
    recorded.clear()
  }

  /** The device's screen as a plain view hierarchy dump, from what was sent to it. */
  fun uiState(): String {
    val inputs = recorded.filter { it.startsWith("input ") }.map { it.removePrefix("input ").trim() }
    val app = recorded.lastOrNull { it.startsWith("deploy ") }?.removePrefix("deploy ") ?: "(no app deployed here)"
    val typed = inputs.filter { it.startsWith("text ") }.joinToString("") { it.removePrefix("text ").trim('"', '\'', ' ') }
    val lastTap = inputs.lastOrNull { it.startsWith("tap ") }?.removePrefix("tap ")
    val keys = inputs.filter { it.startsWith("keyevent ") }.map { it.removePrefix("keyevent ") }
    return buildString {
      appendLine("<hierarchy app=\"$app\">")
      appendLine("  <node class=\"android.widget.EditText\" text=\"$typed\"/>")
      lastTap?.let { appendLine("  <node class=\"android.view.View\" focused=\"true\" tapped-at=\"$it\"/>") }
      if (keys.isNotEmpty()) appendLine("  <!-- keys pressed: ${keys.joinToString()} -->")
      append("</hierarchy>")
    }
  }
}
