// Stands in for the Android SDK's FolderConfiguration: the qualifiers of a resource folder, e.g.
// "night" for values-night; the default configuration has none.
package com.android.ide.common.resources.configuration

data class FolderConfiguration(val qualifierString: String) {
  val isDefault: Boolean get() = qualifierString.isEmpty()

  companion object {
    /** The configuration of a folder such as "values-fr" (qualifiers after the first '-'). */
    @JvmStatic
    fun getConfigForFolder(folderName: String): FolderConfiguration =
      FolderConfiguration(folderName.substringAfter('-', ""))

    @JvmStatic fun createDefault(): FolderConfiguration = FolderConfiguration("")
  }
}
