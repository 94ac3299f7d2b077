// Stand-in for the cloud code-assist API's FileSegment message: a piece of a file, the selected one marked.
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FileSegment {
  @SerialName("content") private var contentValue: String? = null
  @SerialName("isSelected") private var isSelectedValue: Boolean? = null

  val content: String? get() = contentValue
  val isSelected: Boolean get() = isSelectedValue == true

  fun setContent(value: String?): FileSegment = apply { contentValue = value }

  fun setIsSelected(value: Boolean?): FileSegment = apply { isSelectedValue = value }
}
