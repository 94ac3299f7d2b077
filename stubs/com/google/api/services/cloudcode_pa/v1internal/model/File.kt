// Stand-in for the cloud code-assist API's File message: a file's path, language and content (whole, or in segments).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.Serializable

@Serializable
class File {
  var filePath: String? = null
  var codeLanguage: String? = null
  var content: String? = null
  var segments: List<FileSegment>? = null
}
