// Stands in for the Android plug-in's com.android.tools.rendering.RenderService: here its bounds
// helper, which makes a view's bounds well-formed (right >= left, bottom >= top).
package com.android.tools.rendering

import com.android.ide.common.rendering.api.ViewInfo

object RenderService {
  @JvmStatic
  fun getSafeBounds(viewInfo: ViewInfo): ViewInfo {
    val left = viewInfo.left
    val top = viewInfo.top
    val right = maxOf(viewInfo.right, left)
    val bottom = maxOf(viewInfo.bottom, top)
    if (right == viewInfo.right && bottom == viewInfo.bottom) return viewInfo
    return ViewInfo(viewInfo.className, viewInfo.cookie, left, top, right, bottom, viewInfo.children, viewInfo.accessibilityObject, viewInfo.viewObject)
  }
}
