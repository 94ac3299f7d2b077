// The stand-in IDE's intentions: the <intentionAction> extensions of plugin.xml, made once.
package standin.ide

import com.intellij.codeInsight.intention.IntentionAction

object Intentions {
  fun all(): List<IntentionAction> = Extensions.get<Any>("com.intellij.intentionAction", null).filterIsInstance<IntentionAction>()
}
