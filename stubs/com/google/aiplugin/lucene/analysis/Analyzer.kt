// Stands in for the relocated copy of Apache Lucene that the plug-in imports: the name joined to the real class.
package com.google.aiplugin.lucene.analysis

typealias Analyzer = org.apache.lucene.analysis.Analyzer
