/*
 * Converts an iOS String Catalog (.xcstrings JSON) into Android `<string>` and `<plurals>`
 * resources, one strings.xml per locale under the given res directory, and records each iOS key's
 * Android name in a MigrationAssetRepository. `run` checks the two paths and the project root,
 * then `migrate` drives everything on the IO dispatcher. It first loads the names already in the
 * res folder's strings.xml files into `usedKeys`, then turns each catalog entry into per-locale
 * entries in `localizedStrings`. Only after every entry is processed does it build XML, merge it
 * into the files through the VFS, and report a summary that includes the skip log.
 */
package com.android.studio.ml.npa.tools.`import`.ios

import com.android.ide.common.resources.ValueResourceNameValidator
import com.android.ide.common.resources.escape.string.StringResourceEscaper
import com.android.ide.common.xml.XmlFormatPreferences
import com.android.ide.common.xml.XmlFormatStyle
import com.android.ide.common.xml.XmlPrettyPrinter
import com.android.resources.ResourceType
import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.android.utils.XmlUtils
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.w3c.dom.Element
import java.io.File

@ToolDescription(
  summary =
    "Migrates iOS String Catalog (.xcstrings) to Android String Resources (strings.xml).",
  description =
    "Parses .xcstrings JSON, converts placeholders, handles plurals, and writes strings.xml. " +
    "This IS more optimal than writing a custom parser.",
  examples = [],
)
@ToolResult(description = "Summary of migrated strings.")
class MigrateStringsTool : Tool<MigrateStringsTool.Args> {
  override val name: String = "migrate_strings"

  override val serializationId: String = "SimplePayload_MigrateStringsTool_v1"

  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<Args>> =
    SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = Handler(context, args)

  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the .xcstrings file") val xcstringsPath: String,
    @ToolArgument(description = "Absolute path to the Android res directory") val androidResDirPath: String
  )

  /**
   * `createHandler` builds a new Handler for each call, so `usedKeys`, `localizedStrings` and
   * `log` start empty on every run.
   */
  private class Handler(private val context: ToolContext, private val args: Args) : ToolHandler {

    // Every resource name already present or handed out in this run; `deriveAndroidKey` checks and
    // extends it, which keeps new names distinct from each other and from existing ones.
    private val usedKeys = mutableSetOf<String>()
    // Catalog locale code -> entries in catalog order; a given iOS key adds at most one entry to
    // each locale's list.
    private val localizedStrings = mutableMapOf<String, MutableList<StringEntry>>()

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(SimplePayload(args, null, "Migrating strings from ${args.xcstringsPath}", "Strings migrated successfully."))

      val xcstringsFile = File(args.xcstringsPath)
      if (!xcstringsFile.exists()) {
        step.setResponse(Response.error("File not found at: ${args.xcstringsPath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        return
      }

      val androidResDir = File(args.androidResDirPath)
      if (!androidResDir.exists()) {
        step.setResponse(Response.error("Android res directory not found at: ${args.androidResDirPath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
        return
      }

      // The asset repository is rooted at the first content root; a project with none gets an
      // error and nothing is migrated.
      val androidProjectRoot = ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull()
        ?: run {
          step.setResponse(Response.error("Could not determine Android project root.", ToolExecutionStatus.ERROR_OCCURRED))
          return
        }

      val repository = MigrationAssetRepository(File(androidProjectRoot.path))

      try {
        val result = migrate(xcstringsFile, androidResDir, repository)
        step.setResponse(result)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.getInstance(Handler::class.java).error("Failed to migrate strings", e)
        step.setResponse(Response.error("Failed to migrate strings: ${e.message}", ToolExecutionStatus.ERROR_OCCURRED))
      }
    }

    // Runs the blocking file reads off the caller's thread; the file writes later happen inside
    // `writeAction` blocks.
    private suspend fun migrate(xcstringsFile: File, androidResDir: File, repository: MigrationAssetRepository): Response = withContext(Dispatchers.IO) {
      val content = xcstringsFile.readText()
      val rootObj = Json.parseToJsonElement(content).jsonObject
      // Without a "strings" object nothing is written; a value that is not an object makes
      // `jsonObject` throw, which `run` reports as an error.
      val stringsObj = rootObj["strings"]?.jsonObject ?: return@withContext Response.error("No 'strings' object found in JSON", ToolExecutionStatus.ERROR_OCCURRED)
      // With no "sourceLanguage" the catalog is treated as English, so "en" goes to the default
      // values folder.
      val sourceLanguage = rootObj["sourceLanguage"]?.jsonPrimitive?.content ?: LOCALE_EN

      // Names already in the res folder's strings.xml files stay taken, so the migrated strings join
      // those files without clashing with them.
      for (stringsFile in androidResDir.listFiles().orEmpty().map { File(it, "strings.xml") }.filter { it.isFile }) {
        // A file that fails to parse is skipped. Otherwise the `name` attribute of each direct
        // child element of the root is added to `usedKeys`.
        val nodes = XmlUtils.parseDocumentSilently(stringsFile.readText(), false)?.documentElement?.childNodes ?: continue
        (0 until nodes.length).mapNotNullTo(usedKeys) { (nodes.item(it) as? Element)?.getAttribute("name") }
      }

      for ((iosKey, stringData) in stringsObj) {
        processStringEntry(iosKey, stringData.jsonObject, sourceLanguage, repository)
      }

      writeStringsXmlFiles(androidResDir, sourceLanguage)

      Response.success(buildResultSummary())
    }

    private suspend fun processStringEntry(iosKey: String, stringObj: JsonObject, sourceLanguage: String, repository: MigrationAssetRepository) {
      val originalComment = stringObj["comment"]?.jsonPrimitive?.content
      // A catalog leaves out the source language's localization (or the whole localizations block)
      // where the source text is the key itself, so the key is that text.
      val givenLocalizations = stringObj["localizations"]?.jsonObject ?: JsonObject(emptyMap())
      // The synthesized source entry is placed ahead of the given ones. For example, key "Hello"
      // with only "fr" in a catalog whose source is "en" yields
      // {"en":{"stringUnit":{"value":"Hello"}}, "fr":…}.
      val localizations = if (sourceLanguage in givenLocalizations) givenLocalizations
        else JsonObject(buildJsonObject { putJsonObject(sourceLanguage) { putJsonObject("stringUnit") { put("value", iosKey) } } } + givenLocalizations)

      // The name is derived once, so every locale's entry for this iOS key shares it, and it is
      // reserved even if no locale later yields an entry.
      val finalAndroidKey = deriveAndroidKey(iosKey, localizations)

      // Guards the repository so each iOS key is mapped at most once, and only when at least one
      // locale produced an entry.
      var firstLocaleProcessed = false

      for ((locale, locData) in localizations) {
        val locObj = locData.jsonObject
        val entry = parseLocalization(finalAndroidKey, locObj, originalComment, iosKey, locale) ?: continue
        localizedStrings.getOrPut(locale) { mutableListOf() }.add(entry)

        // Save mapping for the first valid locale processed for this key
        if (!firstLocaleProcessed) {
          repository.addMapping(iosKey, AssetType.STRING, finalAndroidKey, args.xcstringsPath)
          firstLocaleProcessed = true
        }
      }
    }

    // Derive Android key once for all locales using the English content, falling back to the iOS key
    private fun deriveAndroidKey(iosKey: String, localizations: JsonObject): String {
      // Always looks up "en", whatever `sourceLanguage` is. For a plural entry it takes the value
      // of whichever quantity comes first.
      val enLoc = localizations[LOCALE_EN]?.jsonObject
      val enValue = enLoc?.get("stringUnit")?.jsonObject?.get("value")?.jsonPrimitive?.content
        ?: enLoc?.get("variations")?.jsonObject?.get("plural")?.jsonObject?.values?.firstOrNull()?.jsonObject?.get("stringUnit")?.jsonObject?.get("value")?.jsonPrimitive?.content

      // For example, English text "Welcome back!" gives "welcome_back". With no English value, the
      // iOS key itself is sanitized.
      val baseAndroidKey = sanitizeKey(enValue ?: iosKey)
      var finalAndroidKey = baseAndroidKey
      var count = 1
      // A taken name gets numeric suffixes until one is free: "welcome_back" -> "welcome_back_1"
      // -> "welcome_back_2".
      while (finalAndroidKey in usedKeys) {
        finalAndroidKey = "${baseAndroidKey}_$count"
        count++
      }
      usedKeys.add(finalAndroidKey)
      return finalAndroidKey
    }

    private fun parseLocalization(
      sanitizedKey: String,
      locObj: JsonObject,
      comment: String?,
      iosKey: String,
      locale: String
    ): StringEntry? {
      // A plain stringUnit wins over variations. A stringUnit without a value is logged and yields
      // no entry for this locale.
      val stringUnit = locObj["stringUnit"]?.jsonObject
      if (stringUnit != null) {
        val value = stringUnit["value"]?.jsonPrimitive?.content ?: run {
          log.appendLine("Skipped '$iosKey' in '$locale': Missing value")
          return null
        }
        return StringEntry.Simple(sanitizedKey, mapPlaceholders(value), comment)
      }

      // Only "plural" variations are read; a localization with neither a stringUnit nor plural
      // variations yields null without a log line.
      val variations = locObj["variations"]?.jsonObject
      val plural = variations?.get("plural")?.jsonObject
      if (plural != null) {
        val pluralItems = mutableMapOf<String, String>()
        // Each quantity name from the catalog is kept as written and later becomes the `quantity`
        // attribute of an `<item>`; quantities without a value are logged and dropped.
        for ((quantity, qData) in plural) {
          val qUnit = qData.jsonObject["stringUnit"]?.jsonObject
          val valContent = qUnit?.get("value")?.jsonPrimitive?.content ?: run {
            log.appendLine("Skipped plural '$iosKey' quantity '$quantity' in '$locale': Missing or empty value")
            continue
          }
          pluralItems[quantity] = mapPlaceholders(valContent)
        }
        // A plural whose every quantity was dropped produces no entry.
        if (pluralItems.isNotEmpty()) {
          return StringEntry.Plural(sanitizedKey, pluralItems, comment)
        }
      }
      return null
    }

    // Write strings.xml files using VFS
    private suspend fun writeStringsXmlFiles(androidResDir: File, sourceLanguage: String) {
      val vfsManager = LocalFileSystem.getInstance()
      // If the VFS cannot find the res directory, the method returns without writing anything.
      val vfsAndroidResDir = vfsManager.refreshAndFindFileByIoFile(androidResDir) ?: return

      // The XML is built before entering any write action, so only the file changes run inside
      // them.
      val xmlContents = localizedStrings.mapValues { (_, entries) -> buildXml(entries) }

      for ((locale, xmlContent) in xmlContents) {
        val androidLocale = mapLocale(locale)
        // The catalog's source language goes to the default "values" folder; every other locale gets a
        // qualified folder.
        val valuesDirName = if (locale == sourceLanguage) "values" else "values-$androidLocale"

        // Each locale is written in its own write action, and an existing strings.xml keeps its
        // resources: the migrated ones go in before its closing tag.
        writeAction {
          val targetDir = vfsAndroidResDir.findChild(valuesDirName) ?: vfsAndroidResDir.createChildDirectory(this, valuesDirName)
          val stringsFile = targetDir.findOrCreateChildData(this, "strings.xml")
          val existing = VfsUtil.loadText(stringsFile)
          // Merging cuts the existing text at its last `</resources>`, trims trailing whitespace,
          // then appends the new XML after its own `<resources>` tag. That drops the new XML's
          // declaration and root tag but keeps its closing tag. A new or empty file instead gets
          // the full generated document.
          VfsUtil.saveText(stringsFile, if ("</resources>" in existing) existing.substringBeforeLast("</resources>").trimEnd() + xmlContent.substringAfter("<resources>") else xmlContent)
        }
      }
    }

    // Collects skip messages from `parseLocalization`; `buildResultSummary` appends them under
    // "Issues/Skips".
    private val log = java.lang.StringBuilder()

    private fun buildResultSummary(): String {
      val builder = StringBuilder()
      builder.appendLine("Migration completed.")
      for ((locale, entries) in localizedStrings) {
        // The count is per entry, so a `<plurals>` with several quantities counts as one string.
        builder.appendLine("$locale: ${entries.size} strings migrated")
      }
      builder.appendLine("Asset mappings have been saved in the asset mapping database.")
      builder.appendLine()
      builder.appendLine("Note: iOS string keys are often natural language strings. The generated Android resource IDs are automated and may need tweaking for better consistency and meaning. Review the comments provided in the XML for context.")
      
      if (log.isNotEmpty()) {
        builder.appendLine()
        builder.appendLine("Issues/Skips:")
        builder.append(log)
      }
      
      return builder.toString().trim()
    }
  }

  /**
   * One resource for one locale: Simple becomes a `<string>`, and Plural becomes a `<plurals>`
   * with one `<item>` per quantity.
   */
  private sealed class StringEntry {
    abstract val key: String
    abstract val comment: String?

    data class Simple(override val key: String, val value: String, override val comment: String?) : StringEntry()

    // Plural items map quantity -> value
    data class Plural(override val key: String, val items: Map<String, String>, override val comment: String?) : StringEntry()
  }

  private companion object {
    /**
     * Group 1 is an optional position like "1$", group 2 holds flags, width and precision, and
     * group 3 is the conversion letter. The length modifier is matched but not captured, so it is
     * dropped: "%1$@" -> "%1$s", "%lld" -> "%d", "%.2f" stays "%.2f".
     */
    private fun mapPlaceholders(content: String): String {
      return content.replace(IOS_PLACEHOLDER_REGEX) { match ->
        val position = match.groupValues.getOrElse(1) { "" }
        val specifiers = match.groupValues.getOrElse(2) { "" }
        val conversion = match.groupValues.getOrElse(3) { "" }
        // Only "@" (object), "i" and "u" (unsigned) change, to "s", "d" and "d", as Java's formatter
        // has no "i" or "u"; every other conversion letter is kept. For example, "%@ has %lu" becomes "%s has %d".
        val androidConversion = if (conversion == "@") "s" else if (conversion == "i" || conversion == "u") "d" else conversion
        "%$position$specifiers$androidConversion"
      }
    }


    private fun sanitizeKey(key: String): String {
      // For example, "Hello, World!" -> "hello__world_" -> "hello_world_" -> "hello_world". Text
      // with no ASCII letters or digits collapses to empty and becomes "string_res".
      var k = key.lowercase().replace(NON_ALPHANUMERIC_REGEX, "_").replace(REPEATED_UNDERSCORE_REGEX, "_").trim('_')
      if (k.isEmpty()) k = "string_res"
      // A leading digit is prefixed: "3 items" -> "3_items" -> "_3_items".
      if (k[0].isDigit()) k = "_$k"
      // A name the validator still rejects gets one more leading underscore and is not checked
      // again.
      if (ValueResourceNameValidator.getErrorText(k, ResourceType.STRING) != null) k = "_$k"
      // The 100-character cap applies before `deriveAndroidKey` adds any "_N" suffix, so a final
      // name can be slightly longer.
      if (k.length > 100) {
        k = k.take(100).trimEnd('_')
      }
      return k
    }

    private fun mapLocale(iosLocale: String): String {
      // Regions take Android's "r" qualifier prefix, so "en-GB" -> "en-rGB". The two Chinese
      // scripts are mapped to fixed regions.
      return when (iosLocale) {
        "zh-Hans" -> "zh-rCN"
        "zh-Hant" -> "zh-rTW"
        LOCALE_EN -> LOCALE_EN
        else -> iosLocale.replace("-", "-r")
      }
    }

    private const val LOCALE_EN = "en"
    private val IOS_PLACEHOLDER_REGEX = Regex("%(\\d+\\$)?([-+ #0.]*\\d*)?(?:ll|l|h|hh|q|z|t|j)?([@diouxXeEfFgGaAcsp])")
    private val NON_ALPHANUMERIC_REGEX = Regex("[^a-z0-9_]")
    private val REPEATED_UNDERSCORE_REGEX = Regex("_+")

    /**
     * Builds a full `<resources>` document for one locale's entries, in list order, and
     * pretty-prints it in resource style with "\n" line breaks.
     */
    private fun buildXml(entries: List<StringEntry>): String {
      val doc = XmlUtils.createDocument(true)
      val root = doc.createElement("resources")
      doc.appendChild(root)

      for (entry in entries) {
        entry.comment?.takeIf { it.isNotEmpty() }?.let {
          // "--" cannot appear inside an XML comment, so it is split to "- -". Empty or missing
          // comments emit nothing.
          val comment = doc.createComment(" ${it.replace("--", "- -")} ")
          root.appendChild(comment)
        }

        when (entry) {
          is StringEntry.Simple -> {
            val stringElem = doc.createElement("string")
            stringElem.setAttribute("name", entry.key)
            // Values are escaped for Android string resources before being stored as text nodes;
            // plural items below get the same treatment.
            stringElem.appendChild(doc.createTextNode(StringResourceEscaper.escape(entry.value, false)))
            root.appendChild(stringElem)
          }
          is StringEntry.Plural -> {
            val pluralsElem = doc.createElement("plurals")
            pluralsElem.setAttribute("name", entry.key)
            for ((quantity, value) in entry.items) {
              val itemElem = doc.createElement("item")
              itemElem.setAttribute("quantity", quantity)
              itemElem.appendChild(doc.createTextNode(StringResourceEscaper.escape(value, false)))
              pluralsElem.appendChild(itemElem)
            }
            root.appendChild(pluralsElem)
          }
        }
      }

      return XmlPrettyPrinter.prettyPrint(
        doc,
        XmlFormatPreferences.defaults(),
        XmlFormatStyle.RESOURCE,
        "\n",
        true
      )
    }
  }
}
