// Stand-in for the IntelliJ Platform's com.intellij.usages.FindUsagesProcessPresentation.
package com.intellij.usages

class FindUsagesProcessPresentation(val usageViewPresentation: UsageViewPresentation)
