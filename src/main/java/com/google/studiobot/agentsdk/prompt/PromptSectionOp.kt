package com.google.studiobot.agentsdk.prompt

/** A change an agent configuration makes to the default prompt sections. */
sealed interface PromptSectionOp {
  fun apply(sections: MutableMap<PromptSectionType, String>)

  data class Replace(val type: PromptSectionType, val text: String) : PromptSectionOp {
    override fun apply(sections: MutableMap<PromptSectionType, String>) {
      sections[type] = text
    }
  }

  data class Remove(val type: PromptSectionType) : PromptSectionOp {
    override fun apply(sections: MutableMap<PromptSectionType, String>) {
      sections.remove(type)
    }
  }
}

/** Applies [ops] in order to [sections]. */
fun applyPromptSectionOps(
  sections: Map<PromptSectionType, String>,
  ops: List<PromptSectionOp>,
): Map<PromptSectionType, String> = sections.toMutableMap().also { map -> ops.forEach { it.apply(map) } }

object PromptSectionOperationBuilder {
  class Ops {
    internal val list = mutableListOf<PromptSectionOp>()

    fun replace(type: PromptSectionType, text: String) {
      list += PromptSectionOp.Replace(type, text)
    }

    fun remove(type: PromptSectionType) {
      list += PromptSectionOp.Remove(type)
    }
  }

  /** The operations [block] adds, called on (and given) the builder. */
  fun build(block: Ops.(Ops) -> Unit): List<PromptSectionOp> = Ops().also { it.block(it) }.list.toList()

  /** Makes [text] the system instructions and drops every other section. */
  fun createSystemInstructionAndRemoveAllOthers(text: String): List<PromptSectionOp> = build { ops ->
    PromptSectionType.entries.filter { it != PromptSectionType.SYSTEM_INSTRUCTIONS }.forEach(ops::remove)
    ops.replace(PromptSectionType.SYSTEM_INSTRUCTIONS, text)
  }
}
