package com.google.studiobot.datamodel.icons

/** The icon shown for a tool call or permission. */
enum class ToolIconEnum {
  READ, EDIT, SEARCH, VCS, ANALYZE, TERMINAL, WEB, MCP, DELETE, EXECUTE, SHELL, KNOWLEDGE, IMAGE,
  PLAN, LIST, GITIGNORE, TIMER, DEVICE, UICHECK, DEPLOY, SCREENSHOT, ADB, LOGCAT, ASK_USER, GRADLE,
}
