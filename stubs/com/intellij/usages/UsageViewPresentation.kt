// Stand-in for the IntelliJ Platform's com.intellij.usages.UsageViewPresentation.
package com.intellij.usages

class UsageViewPresentation {
  var tabText: String? = null
  var searchString: String? = null
}
