// Stands in for the Android plug-in's accessibility-based view hierarchy helpers
// (accessibilityBasedHierarchyParser, getAccessibilityText): the views of a rendered result as its
// accessibility tree gives them. A view here is a ViewInfo; its text is the accessibility object
// when that is text.
package com.android.tools.idea.uibuilder.scene

import com.android.ide.common.rendering.api.ViewInfo

/** The child views of a rendered root view. */
val accessibilityBasedHierarchyParser: (Any) -> List<ViewInfo> = { view -> (view as? ViewInfo)?.children ?: emptyList() }

/** The text the view shows to accessibility services, or null. */
fun getAccessibilityText(viewInfo: ViewInfo): String? = (viewInfo.accessibilityObject as? CharSequence)?.toString()
