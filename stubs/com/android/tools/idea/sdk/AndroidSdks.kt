// Stands in for the Android plug-in's AndroidSdks: the Android SDKs the IDE knows. The stand-in
// knows the SDK named by the ANDROID_HOME (or ANDROID_SDK_ROOT) environment variable, if any.
package com.android.tools.idea.sdk

import com.intellij.psi.PsiElement
import java.io.File

class AndroidSdks private constructor() {
  private val sdkRoot: String? =
    (System.getenv("ANDROID_HOME") ?: System.getenv("ANDROID_SDK_ROOT"))?.let { File(it).absolutePath }

  /** Whether [element]'s file lies inside the Android SDK folder. */
  fun isInAndroidSdk(element: PsiElement): Boolean {
    val root = sdkRoot ?: return false
    val path = element.containingFile?.virtualFile?.path ?: return false
    return path == root || path.startsWith("$root/") || path.startsWith("$root!")
  }

  companion object {
    private val shared = AndroidSdks()

    @JvmStatic fun getInstance(): AndroidSdks = shared
  }
}
