// Stands in for the Kotlin compiler's JvmFileClassUtil: the JVM class a Kotlin file's top-level
// declarations compile into (`@file:JvmName("X")`, else the file name + "Kt"), without resolving.
package org.jetbrains.kotlin.fileClasses

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile

class JvmFileClassInfo(val fileClassFqName: FqName, val facadeClassFqName: FqName)

object JvmFileClassUtil {
  @JvmStatic
  fun getFileClassInfoNoResolve(file: KtFile): JvmFileClassInfo {
    val jvmName = Regex("""@file\s*:\s*JvmName\s*\(\s*"([^"]+)"\s*\)""").find(file.text)?.groupValues?.get(1)
    val simpleName =
      jvmName
        ?: file.virtualFile.nameWithoutExtension.replaceFirstChar { it.uppercaseChar() }
          .map { if (Character.isJavaIdentifierPart(it)) it else '_' }.joinToString("") + "Kt"
    val fqName = FqName(listOf(file.packageName, simpleName).filter { it.isNotEmpty() }.joinToString("."))
    return JvmFileClassInfo(fqName, fqName)
  }
}
