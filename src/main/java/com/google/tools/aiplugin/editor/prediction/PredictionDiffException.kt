package com.google.tools.aiplugin.editor.prediction

/** A diff that does not fit the text it is for. */
class PredictionDiffException(message: String) : Exception(message)
