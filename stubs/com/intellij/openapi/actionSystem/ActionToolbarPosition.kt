// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionToolbarPosition: where a toolbar sits.
package com.intellij.openapi.actionSystem

enum class ActionToolbarPosition { TOP, BOTTOM, LEFT, RIGHT }
