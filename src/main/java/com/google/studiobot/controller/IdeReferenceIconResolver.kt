package com.google.studiobot.controller

import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload
import com.google.studiobot.controller.querybox.toUiCategory
import com.google.studiobot.ui.querybox.QueryReference
import com.android.studio.ml.bot.ui.compose.KnownIcon
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import com.intellij.openapi.project.Project

/** The icon of a reference chip, by the kind of thing it refers to. */
class IdeReferenceIconResolver(@Suppress("unused") private val project: Project) {
  fun resolve(category: QueryReference.Category): KnownIcon =
    when (category) {
      QueryReference.Category.FOLDERS -> KnownIcon(AllIconsKeys.Nodes.Folder)
      QueryReference.Category.TERMINALS -> KnownIcon(AllIconsKeys.Debugger.Console)
      else -> KnownIcon(AllIconsKeys.FileTypes.Text)
    }
}

/** A reference of a query step as the timeline shows it; null for a reference with no name. */
fun UserQueryPayload.Reference.toQueryReference(resolver: IdeReferenceIconResolver?): QueryReference? {
  if (shortName.isEmpty() && detailedName.isEmpty()) return null
  val reference = this
  val uiCategory = category.toUiCategory()
  return object : QueryReference {
    override val shortName: String = reference.shortName
    override val detailedName: String = reference.detailedName
    override val promptString: String = reference.path
    override val category: QueryReference.Category = uiCategory
    override val icon: KnownIcon? = resolver?.resolve(uiCategory)
  }
}
