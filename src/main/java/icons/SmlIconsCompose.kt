/*
 * Names the plug-in's SVG icons as Jewel icon keys, each holding a resource path and the class it
 * is resolved against. The nested objects group keys by the screens that use them, onboarding
 * pages and tool-call rows, and read from matching subfolders.
 */
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** The plug-in's icons for Compose UI (Jewel icon keys over the images in resources/icons/sml). */
object SmlIconsCompose {
  /**
   * Unlike SmlIcons, the path has no leading slash; the key carries SmlIconsCompose's class, which
   * ties the lookup to the plug-in's own resources. Each call builds a fresh key.
   */
  private fun key(path: String) = IntelliJIconKey("icons/sml/$path", SmlIconsCompose::class.java)

  @JvmField val AgentContext = key("agentContext.svg")
  @JvmField val aiStudioProvider = key("aiStudioProvider.svg")
  @JvmField val botToolWindow = key("botToolWindow.svg")
  @JvmField val changeReview = key("changeReview.svg")
  @JvmField val comment = key("comment.svg")
  @JvmField val dismiss = key("dismiss.svg")
  /**
   * Each capitalized field holds the very same key object as its lower-case twin, so code that
   * uses either spelling gets an identical key.
   */
  @JvmField val Dismiss = dismiss
  @JvmField val error = key("error.svg")
  @JvmField val Error = error
  @JvmField val warning = key("warning.svg")
  @JvmField val Warning = warning
  @JvmField val success = key("success.svg")
  @JvmField val Success = success
  @JvmField val rulesContext = key("rulesContext.svg")
  @JvmField val showRecentChats = key("showRecentChats.svg")
  @JvmField val thinking = key("thinking.svg")

  /**
   * Callers reach these keys through the nested names, e.g.
   * SmlIconsCompose.Onboarding.Aida.giasLockup, whose images sit under onboarding/.
   */
  object Onboarding {
    object Aida {
      @JvmField val giasLockup = key("onboarding/giasLockup.svg")
      @JvmField val valuePropChat = key("onboarding/valuePropChat.svg")
      @JvmField val valuePropTransform = key("onboarding/valuePropTransform.svg")
      @JvmField val valuePropSuggestions = key("onboarding/valuePropSuggestions.svg")
      @JvmField val valuePropCommitMessage = key("onboarding/valuePropCommitMessage.svg")
    }
  }

  object ToolCalls {
    @JvmField val adb = key("toolCalls/adb.svg")
    @JvmField val deployToDevice = key("toolCalls/deployToDevice.svg")
    @JvmField val deviceManager = key("toolCalls/deviceManager.svg")
    @JvmField val generic = key("toolCalls/generic.svg")
    @JvmField val gitignore = key("toolCalls/gitignore.svg")
    @JvmField val gradle = key("toolCalls/gradle.svg")
    @JvmField val image = key("toolCalls/image.svg")
    @JvmField val knowledge = key("toolCalls/knowledge.svg")
    @JvmField val logcat = key("toolCalls/logcat.svg")
    @JvmField val plan = key("toolCalls/plan.svg")
    @JvmField val question = key("toolCalls/question.svg")
    @JvmField val screenshot = key("toolCalls/screenshot.svg")
    @JvmField val security = key("toolCalls/security.svg")
    @JvmField val shell = key("toolCalls/shell.svg")
    @JvmField val timer = key("toolCalls/timer.svg")
    @JvmField val uiCheck = key("toolCalls/uiCheck.svg")
  }
}
