package com.google.tools.intellij.aiplugin

/** A generated answer was withheld because it recites a source that may not be cited. */
class CitationBlockingException : Exception()
