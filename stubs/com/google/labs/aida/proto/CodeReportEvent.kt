// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.CodeReportEvent: a report of code changes (only its change sources are used); a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

class CodeReportEvent {
  class DetailedCodeChanges {
    enum class Source {
      UNKNOWN, USER_TYPED, USER_PASTED, AI_GENERATED_CODE_COMPLETION, AI_GENERATED_CODE_GENERATION, IDE_ACTIONS,
      AI_GENERATED_CODE_PASTED_FROM_CHAT,
    }
  }
}
