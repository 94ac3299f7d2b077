/*
 * Loads the plug-in's PNG icons once, when the object is first used, each as a Swing ImageIcon
 * read from the classpath folder /icons/sml.
 */
package icons

import javax.swing.Icon
import javax.swing.ImageIcon

/** The plug-in's icons for Swing UI (the images in resources/icons/sml). */
object SmlIcons {
  private fun load(path: String): Icon = ImageIcon(SmlIcons::class.java.getResource("/icons/sml/$path"))

  @JvmField val AddDependency: Icon = load("addDependency.png")
  @JvmField val DiffEditor: Icon = load("diffEditor.png")
  @JvmField val BotToolWindow: Icon = load("botToolWindow.png")
  @JvmField val Logo: Icon = load("logo.png")
  @JvmField val SecurityLarge: Icon = load("securityLarge.png")
}
