/*
 * Turns the text of a SKILL.md into a Skill. parse throws IllegalArgumentException when the
 * frontmatter is missing, unclosed or has no name. parseAndLog reads the file itself and turns any
 * failure into a logged warning and null.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFrontmatter
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads a `SKILL.md` file: a frontmatter between `---` lines with `name:` and `description:`,
 * then the instructions.
 */
object SkillParser {
  private val LOG = Logger.getInstance(SkillParser::class.java)

  fun parse(text: String, file: Path, source: SkillSource?): Skill {
    // A leading byte-order mark is stripped so a file saved with one still starts with "---".
    val lines = text.removePrefix("\uFEFF").lines()
    require(lines.firstOrNull()?.trim() == "---") { "$file does not start with a frontmatter (---)" }
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
    require(end != -1) { "The frontmatter of $file is not closed (---)" }
    val fields =
      lines.subList(1, end + 1).mapNotNull { line ->
        val colon = line.indexOf(':')
        // Splitting at the first colon lets values contain colons. Lines with no colon, or one at
        // position 0, are skipped, and surrounding double quotes are removed. A repeated key keeps
        // its last value.
        if (colon <= 0) null else line.substring(0, colon).trim() to line.substring(colon + 1).trim().removeSurrounding("\"")
      }.toMap()
    // A missing or blank name rejects the file, while a missing description becomes an empty
    // string.
    val name = fields["name"]?.ifBlank { null } ?: throw IllegalArgumentException("$file has no name")
    val description = fields["description"] ?: ""
    val instructions = lines.drop(end + 2).joinToString("\n").trim()
    return Skill(SkillFrontmatter(name, description), instructions, file, source)
  }

  /** The skill in [file], or null (with the reason logged) if it cannot be read. */
  fun parseAndLog(file: Path, source: SkillSource?): Skill? =
    try {
      // Read failures, such as a missing file or bad UTF-8, are thrown here and caught below.
      parse(Files.readString(file), file, source)
    } catch (e: Exception) {
      LOG.warn("Skipping skill $file: ${e.message}")
      null
    }
}
