package com.google.tools.intellij.aiplugin

/** The server's generation answer held no suggestion. */
class EmptySuggestionException : Exception()
