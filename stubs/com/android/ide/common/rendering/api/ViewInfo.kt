// Stands in for the Android SDK's com.android.ide.common.rendering.api.ViewInfo: one view of a
// rendered layout, with its bounds and children.
package com.android.ide.common.rendering.api

class ViewInfo(
  val className: String,
  val cookie: Any?,
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
  val children: List<ViewInfo> = emptyList(),
  val accessibilityObject: Any? = null,
  val viewObject: Any? = null,
)
