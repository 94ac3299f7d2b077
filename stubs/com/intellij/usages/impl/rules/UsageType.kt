// Stand-in for the IntelliJ Platform's com.intellij.usages.impl.rules usage types and their
// providers. The plain provider tells a usage's type from the text around it.
package com.intellij.usages.impl.rules

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.usages.UsageTarget

/**
 * UsageType only carries a display name. In this stub EP_NAME is a Providers object rather than an
 * ExtensionPointName. Its list is the registered extensions followed by PlainUsageTypeProvider.
 * That provider classifies by raw text on the identifier's line, in this order: import, then new,
 * @, a following ( or {, an assignment or increment operator, and otherwise read. An element with
 * no containing file gives null.
 */
class UsageType(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val READ = UsageType("Value read")
    @JvmField val WRITE = UsageType("Value write")
    @JvmField val METHOD_CALL = UsageType("Method call")
    @JvmField val CLASS_IMPORT = UsageType("Usage in import")
    @JvmField val COMMENT_USAGE = UsageType("Usage in comments")
    @JvmField val LITERAL_USAGE = UsageType("Usage in string constants")
    @JvmField val CLASS_FIELD_DECLARATION = UsageType("Field declaration")
    @JvmField val CLASS_LOCAL_VAR_DECLARATION = UsageType("Local variable declaration")
    @JvmField val CLASS_METHOD_PARAMETER_DECLARATION = UsageType("Method parameter declaration")
    @JvmField val CLASS_NEW_OPERATOR = UsageType("New instance creation")
    @JvmField val CLASS_NEW_ARRAY = UsageType("New array creation")
    @JvmField val CLASS_ANONYMOUS_NEW_OPERATOR = UsageType("Anonymous class")
    @JvmField val CLASS_STATIC_MEMBER_ACCESS = UsageType("Access to static members")
    @JvmField val RECURSION = UsageType("Recursion")
    @JvmField val DELEGATE_TO_SUPER = UsageType("Delegate to super method")
    @JvmField val DELEGATE_TO_ANOTHER_INSTANCE = UsageType("Delegate to another instance method")
    @JvmField val ANNOTATION = UsageType("Annotation")
    @JvmField val CLASS_INSTANCE_OF = UsageType("Usage in instanceof")
    @JvmField val CLASS_CAST_TO = UsageType("Usage in cast target type")
    @JvmField val PATTERN = UsageType("Pattern")
    @JvmField val UNCLASSIFIED = UsageType("Unclassified")
  }
}

interface UsageTypeProvider {
  fun getUsageType(element: PsiElement): UsageType?

  companion object {
    private val registered = ExtensionPointName<UsageTypeProvider>("com.intellij.usageTypeProvider")

    /** The registered providers, then the plain one. */
    val EP_NAME = Providers(registered)
  }
}

/** The usage type providers: those plugin.xml registers, then the plain one. */
class Providers(private val registered: ExtensionPointName<UsageTypeProvider>) {
  val extensionList: List<UsageTypeProvider>
    get() = registered.extensionList + PlainUsageTypeProvider
}

interface UsageTypeProviderEx : UsageTypeProvider {
  fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType?
}

/** Tells the type from the text around the identifier: import, new, call, write or read. */
object PlainUsageTypeProvider : UsageTypeProvider {
  override fun getUsageType(element: PsiElement): UsageType? {
    val text = element.containingFile?.text ?: return null
    val start = element.textRange.startOffset
    val end = element.textRange.endOffset
    val lineStart = text.lastIndexOf('\n', start - 1) + 1
    val before = text.substring(lineStart, start)
    val after = text.substring(end).trimStart(' ', '\t')
    return when {
      before.trimStart().startsWith("import ") -> UsageType.CLASS_IMPORT
      before.trimEnd().endsWith("new") -> UsageType.CLASS_NEW_OPERATOR
      before.trimEnd().endsWith("@") -> UsageType.ANNOTATION
      after.startsWith("(") || after.startsWith("{") -> UsageType.METHOD_CALL
      Regex("^(=[^=>]|\\+=|-=|\\*=|/=|\\+\\+|--)").containsMatchIn(after) -> UsageType.WRITE
      else -> UsageType.READ
    }
  }
}
