package com.google.aiplugin.rag.bm25

import com.google.aiplugin.lucene.analysis.Analyzer
import com.google.aiplugin.lucene.analysis.LowerCaseFilter
import com.google.aiplugin.lucene.analysis.miscellaneous.WordDelimiterGraphFilter
import com.google.aiplugin.lucene.analysis.util.CharTokenizer

/**
 * Splits code into words: runs of letters and digits, cut again at case changes and between
 * letters and digits (`getUserName2` gives `get`, `user`, `name`, `2`), lower-cased.
 */
class CodeAnalyzer : Analyzer() {
  override fun createComponents(fieldName: String): TokenStreamComponents {
    val tokenizer = CharTokenizer.fromTokenCharPredicate(Character::isLetterOrDigit)
    val flags =
      WordDelimiterGraphFilter.GENERATE_WORD_PARTS or
        WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS or
        WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE or
        WordDelimiterGraphFilter.SPLIT_ON_NUMERICS
    return TokenStreamComponents(tokenizer, LowerCaseFilter(WordDelimiterGraphFilter(tokenizer, flags, null)))
  }
}
