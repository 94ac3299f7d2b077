package com.google.tools.intellij.aiplugin

/** A transform answer changed no file, or not the file the request was about. */
class MissingFileChangeException : Exception()
