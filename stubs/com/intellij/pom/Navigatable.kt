// Stand-in for the IntelliJ Platform's com.intellij.pom.Navigatable: something the IDE can show (open) for the user.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)

  fun canNavigate(): Boolean

  fun canNavigateToSource(): Boolean = canNavigate()
}
