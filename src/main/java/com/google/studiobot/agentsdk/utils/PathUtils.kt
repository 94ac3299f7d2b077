package com.google.studiobot.agentsdk.utils

import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.intellij.codeInsight.navigation.PsiTargetNavigator
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint
import java.awt.MouseInfo
import java.awt.event.MouseEvent
import java.net.URLDecoder
import java.net.URLEncoder
import javax.swing.JComponent

private val LOG = Logger.getInstance("com.google.studiobot.agentsdk.utils.PathUtils")

/**
 * Finds a [VirtualFile] by path string, including files inside JAR archives.
 * Handles both regular file paths and JAR paths (containing `!/`).
 *
 * @param pathOrUrl The file path, potentially in JAR format like `/path/to/sources.jar!/pkg/Class.kt`
 * @return The [VirtualFile] if found, null otherwise
 */
fun findVirtualFile(
  pathOrUrl: String,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  refresh: Boolean = false,
  project: Project? = null,
): VirtualFile? {
  // Backslashes become forward slashes here. Every later check for "/", "!/" and
  // "//wsl.localhost/" relies on this.
  val normalizedPath = FileUtil.toSystemIndependentName(pathOrUrl)
  val file =
    if (refresh) {
      // Refresh the file to make sure we have the latest VirtualFile,
      // as we might have just modified the file on the disk.
      fileSystem.refreshAndFindFileByPath(normalizedPath)
    } else {
      fileSystem.findFileByPath(normalizedPath)
    }
  if (file != null) {
    return file
  }

  // Fallback: try resolving as a project-relative path
  if (project != null) {
    // The leading slash is dropped so that "/src/Foo.kt" resolves under the project directory
    // instead of the filesystem root.
    val relative = normalizedPath.removePrefix("/")
    val projectDir = project.guessProjectDir()
    val resolved = projectDir?.findFileByRelativePath(relative)
    if (resolved != null) {
      return resolved
    }
  }

  
  if (SystemInfo.isWindows && normalizedPath.startsWith("//wsl.localhost/")) {
    // Try converting to backslashes
    val backslashPath = normalizedPath.replace('/', '\\')
    if (backslashPath != normalizedPath) {
      // The result of the backslash lookup is returned even when it is null. WSL paths therefore
      // never reach the JAR or URL fallbacks.
      return if (refresh) fileSystem.refreshAndFindFileByPath(backslashPath)
      else fileSystem.findFileByPath(backslashPath)
    }
  }
  // Handle JAR paths like /path/to/sources.jar!/pkg/Class.kt
  if (normalizedPath.contains("!/") && !normalizedPath.startsWith("jar")) {
    val jarFile = JarFileSystem.getInstance().findFileByPath(normalizedPath)
    if (jarFile != null) {
      return jarFile
    }
  }

  // Handle URLs, including encoded and jrt: URLs
  return findVirtualFileByUrl(pathOrUrl)
}

/**
 * Returns true if the given path points to a file inside a JAR, and false otherwise.
 */
fun isJarPath(pathOrUrl: String): Boolean {
  val normalizedPath = FileUtil.toSystemIndependentName(pathOrUrl)
  return normalizedPath.contains("!/") || normalizedPath.startsWith("jar")
}

fun isJrtPath(pathOrUrl: String): Boolean {
  return pathOrUrl.startsWith("jrt:")
}

// The prefix of an encoded url.
private const val ENCODED_URL_PREFIX = "encoded_url://"

// Characters that are supported natively in URLs.
// Any character that is _not_ in that string will be URL encoded if it occurs
// in an encoded_url.
const val safeChars =
  "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" + "-._~:/?#[]@!\$&'()*+,;="

const val SYMBOL_URL_PREFIX = "file://symbol://"

/**
 * If the url has characters that aren't supported by IntelliJ, we encode these as an
 * "encoded_url://" url. The "encoded_url://" prefix lets us track whether something is encoded
 * when we make changes to the object types representing urls.
 */
fun encodeUrl(url: String): String {
  val needsEncoding = urlNeedsEncoding(url)
  if (needsEncoding) {
    return ENCODED_URL_PREFIX + URLEncoder.encode(url, Charsets.UTF_8)
  }
  return url
}

fun decodeUrl(url: String): String {
  if (url.startsWith(ENCODED_URL_PREFIX)) {
    val encoded = url.substring(ENCODED_URL_PREFIX.length)
    try {
      val decoded = URLDecoder.decode(encoded, Charsets.UTF_8)
      return decoded
    } catch (ex: Throwable) {
      // A malformed escape sequence makes decoding throw. In that case the text after the prefix
      // is returned without decoding.
      return encoded
    }
  }
  return url
}

private fun urlNeedsEncoding(url: String): Boolean {
  for (c in url) {
    // '%' is not in `safeChars`, so an already percent-encoded URL is encoded again. An empty
    // string needs no encoding.
    if (safeChars.indexOf(c) == -1) {
      return true
    }
  }
  return false
}

fun findVirtualFileByUrl(url: String): VirtualFile? {
  val decoded = decodeUrl(url)
  if (decoded.startsWith("jrt:")) {
    // For jrt file URLs we need to strip away the line number for the purposes of fetching the VF.
    val decodedUrl =
      try {
        val encoded = URLDecoder.decode(decoded, Charsets.UTF_8)
        "jrt:" + encoded.substring(4)
      } catch (ex: Throwable) {
        // URLs that are not encoded may fail to decode; these are used as they are.
        decoded
      }
    // Strip anything after the final ";element:" because that typically represents a line num
    val cleanedUrl = decodedUrl.substringBeforeLast(";element:")
    return VirtualFileManager.getInstance().findFileByUrl(cleanedUrl)
  } else {
    return VirtualFileManager.getInstance().findFileByUrl(decoded)
  }
}

/** Opens [pathOrUrl] (a file of this project, with an optional `#L<line>`, or a web address). */
fun Project.navigateToPath(pathOrUrl: String): Boolean = navigateToPath(this, pathOrUrl)

/**
 * Navigates to a file path or URL, optionally scrolling to a specific line.
 * The navigation runs as an action executed through the [ActionManager].
 *
 * @param pathOrUrl File path (absolute or relative), "file://" URL, or URL (e.g. "https://www.example.com").
 * @param line 1-based line number to scroll to, or -1 to not scroll.
 * @return true if the file was found and opened, false otherwise.
 */
fun navigateToPath(
  project: Project,
  pathOrUrl: String,
  line: Int = -1,
  localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  showHtmlInBrowser: Boolean = true,
): Boolean {
  var success = false

  val action =
    object : AnAction("Navigate to $pathOrUrl") {
      override fun actionPerformed(e: AnActionEvent) {
        success =
          run {
            // 1. Parse Fragment for Line Number (#L10 or #10)
            val hashIndex = pathOrUrl.indexOf('#')
            val cleanPathOrUrl =
              if (hashIndex != -1) pathOrUrl.substring(0, hashIndex) else pathOrUrl
            val fragment = if (hashIndex != -1) pathOrUrl.substring(hashIndex + 1) else null
            val effectiveLine = if (line == -1) parseLineFromFragment(fragment) else line

            // 2. Handle HTTP/External URLs
            if (
              pathOrUrl.startsWith("http://") ||
                pathOrUrl.startsWith("https://") ||
                (showHtmlInBrowser && cleanPathOrUrl.endsWith(".html"))
            ) {
              BrowserUtil.browse(pathOrUrl)
              return@run true
            }

            // 3. Handle Custom Symbol URL
            if (pathOrUrl.startsWith(SYMBOL_URL_PREFIX)) {
              val symbolName = pathOrUrl.substring(SYMBOL_URL_PREFIX.length)
              // `handleSymbolLink` resolves symbols in the background and returns true at once. A
              // true result here does not mean a symbol was found.
              return@run handleSymbolLink(project, e, symbolName)
            }

            // 4. File Navigation (Handles both local "/path" and "file://" URLs)
            val vFile =
              findVirtualFile(cleanPathOrUrl, localFileSystem, refresh = true, project = project)
                ?: return@run false

            val focusedEditor = FileEditorManagerEx.getInstanceEx(project).focusedEditor
            val focusedFile = focusedEditor?.file

            // If the user is currently focused on an Agent file (trajectory protocol),
            // we want to open the file in a split window to avoid covering the Agent UI.
            if (focusedFile != null && isAgentFile(focusedFile)) {
              prepareWindowForNavigation(project, vFile)
            }

            if (effectiveLine >= 1) {
              OpenFileDescriptor(
                  project,
                  vFile,
                  effectiveLine - 1, // line
                  0, // column
                )
                .navigate(true)
            } else {
              OpenFileDescriptor(project, vFile).navigate(true)
            }
            return@run true
          }
      }
    }
  // The action reads `success` only after `tryToExecute` returns. If the action has not run by
  // then, `success` is still false and this function reports failure.
  val promise = ActionManager.getInstance().tryToExecute(action, null, null, "Agent", true)

  // Succeeds only if the navigation succeeded and the ActionCallback is done
  return success && promise.isDone
}
/**
 * Parses a line number from a URL fragment.
 * Supports #l10, #L10, and #10.
 */
fun parseLineFromFragment(fragment: String?): Int {
  if (fragment == null) return -1
  // Skips an optional 'l' or 'L' and captures the leading digits.
  val regex = Regex("^[lL]?(\\d+)")
  // The regex is anchored at the start and takes only the leading digits. "L10-L20" gives 10,
  // while "abc" or "L" gives -1. Digits too large for Int also give -1, through `toIntOrNull`.
  return regex.find(fragment)?.groupValues?.get(1)?.toIntOrNull() ?: -1
}

private fun isAgentFile(file: VirtualFile): Boolean {
  return file.fileSystem.protocol == "trajectory"
}

private fun isAgentOnly(window: EditorWindow): Boolean {
  val files = window.fileList
  // An empty window is not agent-only, so navigation from an empty window never triggers a split.
  return files.isNotEmpty() && files.all { isAgentFile(it) }
}

/**
 * Returns the most recently active window that is not "agent-only" in the given project.
 *
 * This function is crucial for navigation because it allows the SDK to find a reliable "target"
 * for file opening when the user's current focus is in a chat or documentation window.
 *
 * @param project The current IntelliJ project.
 * @return The EditorWindow if one is found and isn't agent-only, else null.
 */
fun getLastActiveNonAgentWindow(project: Project): EditorWindow? {
  val requiredFileEditorManagerEx = FileEditorManagerEx.getInstanceEx(project)
  if (requiredFileEditorManagerEx !is FileEditorManagerImpl) {
    LOG.warn(
      "Couldn't cast ${requiredFileEditorManagerEx::class.java.simpleName} to FileEditorManagerImpl"
    )
    return null
  }

  // The selection history is only reachable on `FileEditorManagerImpl`. It is ordered most recent
  // first, and each entry's second element is its window.
  return requiredFileEditorManagerEx.selectionHistory.map { it.second }.firstOrNull {
    !isAgentOnly(it)
  }
}

/**
 * Prepares the IDE window state for file navigation.
 *
 * If the current window is "agent-only" (i.e., it is displaying chat-based files like the Agent UI,
 * design docs, or walkthroughs), this function opens the target file in another window, or splits
 * the current window and opens the target file in the new split. This ensures that the user doesn't
 * lose their active chat or documentation view when they click a code link.
 *
 * @param project The current IntelliJ project.
 * @param virtualFile The file we are about to open.
 */
fun prepareWindowForNavigation(project: Project, virtualFile: VirtualFile) {
  val requiredFileEditorManagerEx = FileEditorManagerEx.getInstanceEx(project)
  val currentWindow = requiredFileEditorManagerEx.currentWindow ?: return

  if (!isAgentOnly(currentWindow)) return

  val lastNonAgentWindow = getLastActiveNonAgentWindow(project)
  val targetWindow =
    if (
      lastNonAgentWindow == null || !requiredFileEditorManagerEx.windows.contains(lastNonAgentWindow)
    ) {
      // No reliable non-agent window found in history.
      // Try to find ANY other window that isn't agent-only.
      requiredFileEditorManagerEx.windows.firstOrNull { it != currentWindow && !isAgentOnly(it) }
        ?: requiredFileEditorManagerEx.windows.firstOrNull { it != currentWindow }
    } else {
      lastNonAgentWindow
    }

  if (targetWindow != null) {
    // Reuse existing non-agent window if found
    requiredFileEditorManagerEx.openFile(
      virtualFile,
      targetWindow,
      FileEditorOpenOptions().withRequestFocus(true),
    )
  } else {
    // Only split if no other windows exist at all
    currentWindow.split(1, true, virtualFile, true)
  }
}

/**
 * Returns a unique display name for the given file path or URL.
 * For agent artifacts (ending with .artifact.md) and unresolved files, returns the last path segment.
 */
fun getDisplayFileName(filePath: String, project: Project): String {
  // The artifact check runs before any VFS lookup, and separators are normalized first. For
  // example, "C:\\a\\b.artifact.md" gives "b.artifact.md", and a trailing slash is ignored.
  if (filePath.endsWith(".artifact.md")) {
    return FileUtil.toSystemIndependentName(filePath).removeSuffix("/").substringAfterLast('/')
  }
  return runReadAction {
    val file = findVirtualFile(filePath)
    if (file == null) {
      FileUtil.toSystemIndependentName(filePath).removeSuffix("/").substringAfterLast('/')
    } else {
      getDisplayFileName(file, project)
    }
  }
}

/**
 * Returns a unique display name for the given virtual file.
 * If the file is a special agent artifact (ending with .artifact.md), it returns just the filename.
 * Otherwise, it uses [UniqueVFilePathBuilder] to generate a presentable, unique path.
 */
fun getDisplayFileName(virtualFile: VirtualFile, project: Project): String {
  if (virtualFile.name.endsWith(".artifact.md")) {
    return virtualFile.name
  }
  return UniqueVFilePathBuilder
    .getInstance()
    .getUniqueVirtualFilePath(project, virtualFile, UniversalSearchScope(project))
}

/**
 * Converts the file's path to a path relative to the given [project] root.
 * If the file is inside the project base path, returns the relative path (e.g. "src/main/kotlin/Foo.kt").
 * Otherwise tries the path relative to the guessed project directory, falling back to the absolute path.
 */
fun com.intellij.openapi.vfs.VirtualFile.projectRelativePath(
  project: com.intellij.openapi.project.Project
): String {
  val path = this.path
  val basePath = project.basePath
  // A plain prefix match can hit a sibling directory, for example base "/p/app" and path
  // "/p/app2/x". The separator check rejects that case, which then falls through to `VfsUtilCore`.
  if (basePath != null && path.startsWith(basePath)) {
    // A path equal to the base path is returned whole rather than as an empty string.
    if (path.length == basePath.length) return path
    // basePath might already end with a separator — avoid double-skipping
    if (basePath.endsWith('/') || basePath.endsWith('\\')) return path.substring(basePath.length)
    val next = path[basePath.length]
    if (next == '/' || next == '\\') return path.substring(basePath.length + 1)
  }
  val baseDir = project.guessProjectDir() ?: return path
  // `getRelativePath` gives null when `baseDir` is not an ancestor, and the absolute path is used
  // instead.
  return VfsUtilCore.getRelativePath(this, baseDir) ?: path
}

fun java.nio.file.Path.getUniqueFile(baseName: String, extension: String = "txt"): java.nio.file.Path {
  val extClean = extension.removePrefix(".")
  if (!java.nio.file.Files.exists(this)) java.nio.file.Files.createDirectories(this)
  var file = this.resolve("$baseName.$extClean")
  var i = 2
  // Candidate names run "base.txt", then "base2.txt", "base3.txt", and so on, with no "base1".
  while (java.nio.file.Files.exists(file)) file = this.resolve("$baseName${i++}.$extClean")
  return file
}

/**
 * `newOutputStream` truncates an existing file. Each record is written as one JSON object per
 * line.
 */
fun java.nio.file.Path.writeJsonl(list: List<Any>) {
  val gson = com.google.gson.Gson()
  java.io.BufferedWriter(
    java.io.OutputStreamWriter(java.nio.file.Files.newOutputStream(this), Charsets.UTF_8)
  ).use { w ->
    list.forEach { record ->
      w.write(gson.toJson(record))
      w.newLine()
    }
  }
}

fun com.intellij.openapi.project.Project.resolveWorkDir(dirArg: String): java.io.File? {
  val base = basePath?.let { java.io.File(it) }
  val arg = dirArg.trim()
  val resolved = when {
    // A blank argument or "(root)" means the project base. The result is null when the project has
    // no base path.
    arg.isEmpty() || arg == "(root)" -> base
    java.io.File(arg).isAbsolute -> java.io.File(arg)
    // Without a base path, a relative argument resolves against the process working directory.
    base != null -> java.io.File(base, arg)
    else -> java.io.File(arg)
  }

  // If a file path was passed, normalize to its parent directory.
  return when {
    resolved == null -> null
    // An existing file resolves to its parent directory. A path that does not exist is returned as
    // given.
    resolved.isFile -> resolved.parentFile
    else -> resolved
  }
}

private fun handleSymbolLink(project: Project, e: AnActionEvent, symbolName: String): Boolean {
  // The editor and input event are captured now, while the action context is available, because
  // they are used later on the UI thread.
  val editor = e.getData(CommonDataKeys.EDITOR)
  val inputEvent = e.inputEvent
  val contextComponent = e.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
  val title = "Choose Symbol"

  // Resolve symbols in background
  ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Resolving symbol...") {
    override fun run(indicator: ProgressIndicator) {
      // Symbol lookup needs a read action and runs off the UI thread. Navigation happens
      // afterwards via `invokeLater`.
      val symbols: List<PsiElement> = runReadActionBlocking {
        LinkSymbolProvider.getSymbols(project, symbolName)
      }

      // Switch back to UI thread for navigation
      ApplicationManager.getApplication().invokeLater {
        // Validity is checked again because PSI can be invalidated between the read action and the
        // UI callback.
        val validSymbols = symbols.filter { it.isValid }
        if (validSymbols.isEmpty()) return@invokeLater

        // 1. Single result navigation
        if (validSymbols.size == 1) {
          val target = validSymbols[0]
          if (target is Navigatable && target.canNavigate()) {
            target.navigate(true)
          }
          return@invokeLater
        }

        // 2. Multiple results navigation
        val navigator = PsiTargetNavigator(validSymbols).title(title)

        if (editor != null) {
          navigator.navigate(editor, title)
        } else if (inputEvent is MouseEvent) {
          navigator.navigate(inputEvent, title, project)
        } else {
          // Extract first navigatable for fallback
          val firstResolved = validSymbols.firstOrNull { it is Navigatable && it.canNavigate() } as? Navigatable
          val component = contextComponent

          if (component is JComponent && component.isShowing) {
            val point = MouseInfo.getPointerInfo()?.location?.let { RelativePoint(it) }
                        ?: RelativePoint.getCenterOf(component)
            navigator.navigate(point, title, project) {
              (it as? Navigatable)?.navigate(true)
              true
            }
          } else {
            // With no visible component, the first navigatable symbol is opened directly. The
            // chooser is shown only when none of the symbols can navigate.
            firstResolved?.navigate(true) ?: navigator.navigate(null, title, project) {
              (it as? Navigatable)?.navigate(true)
              true
            }
          }
        }
      }
    }
  })

  return true
}
