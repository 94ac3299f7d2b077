package com.google.studiobot.agentsdk.permissions

/** Facts about shell environments. */
object ShellUtils {
  /** Variables that change which programs or libraries run, or how the shell starts. */
  private val SENSITIVE_ENV_VARS =
    setOf(
      "PATH", "LD_PRELOAD", "LD_LIBRARY_PATH", "DYLD_INSERT_LIBRARIES", "DYLD_LIBRARY_PATH",
      "DYLD_FRAMEWORK_PATH", "PYTHONPATH", "PYTHONSTARTUP", "NODE_OPTIONS", "NODE_PATH", "RUBYOPT",
      "PERL5OPT", "PERL5LIB", "BASH_ENV", "ENV", "PROMPT_COMMAND", "IFS", "SHELLOPTS", "PS4",
      "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "GIT_SSH", "GIT_SSH_COMMAND", "GIT_EXEC_PATH",
      "GIT_CONFIG_GLOBAL", "GIT_CONFIG_SYSTEM", "HOME", "PSMODULEPATH", "COMSPEC", "PATHEXT",
    )

  /** Whether setting [name] (`$env:NAME` in PowerShell) may change what commands do. */
  fun isSensitiveEnvVar(name: String, shellDialect: ShellDialect): Boolean {
    var n = name.trim()
    if (shellDialect == ShellDialect.POWER_SHELL && n.lowercase().startsWith("\$env:")) n = n.substring(5)
    n = n.removePrefix("$")
    if (n.isEmpty()) return false
    val key = if (shellDialect == ShellDialect.SH) n else n.uppercase()
    return key in SENSITIVE_ENV_VARS || key.uppercase().startsWith("LD_") || key.uppercase().startsWith("DYLD_")
  }
}
