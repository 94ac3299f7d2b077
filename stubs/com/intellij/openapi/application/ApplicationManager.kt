// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationManager.
package com.intellij.openapi.application

object ApplicationManager {
  @Volatile private var application: Application? = null

  /** The running application; the stand-in IDE boots it on first use. */
  @JvmStatic fun getApplication(): Application = application ?: standin.ide.StandInIde.application()

  @JvmStatic fun setApplication(app: Application?) {
    application = app
  }
}
