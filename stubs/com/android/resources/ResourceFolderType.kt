// Stands in for the Android SDK's com.android.resources.ResourceFolderType: the kinds of folders
// under res/, found from a folder name such as "values-fr".
package com.android.resources

enum class ResourceFolderType(val folderName: String) {
  ANIM("anim"),
  ANIMATOR("animator"),
  COLOR("color"),
  DRAWABLE("drawable"),
  FONT("font"),
  INTERPOLATOR("interpolator"),
  LAYOUT("layout"),
  MENU("menu"),
  MIPMAP("mipmap"),
  NAVIGATION("navigation"),
  RAW("raw"),
  TRANSITION("transition"),
  VALUES("values"),
  XML("xml");

  companion object {
    /** The type of a res/ sub-folder; qualifiers after the first '-' are ignored. */
    @JvmStatic
    fun getFolderType(folderName: String): ResourceFolderType? {
      val base = folderName.substringBefore('-')
      return entries.firstOrNull { it.folderName == base }
    }
  }
}
