// Stand-in for the IntelliJ Platform's com.intellij.history.ActivityId: who made a Local History action.
package com.intellij.history

data class ActivityId(val providerId: String, val kind: String)
