// Stand-in for JediTerm's com.jediterm.terminal.Questioner.
package com.jediterm.terminal

interface Questioner {
  fun questionVisible(question: String, defValue: String?): String?

  fun showMessage(message: String)
}
