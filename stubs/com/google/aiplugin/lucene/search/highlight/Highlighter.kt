// Stands in for the relocated copy of Apache Lucene that the plug-in imports: the name joined to the real class.
package com.google.aiplugin.lucene.search.highlight

typealias Highlighter = org.apache.lucene.search.highlight.Highlighter
