// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.CommitMessageUi: the commit message
// field of a commit dialog.
package com.intellij.vcs.commit

interface CommitMessageUi {
  var text: String

  /** Shows the field as busy (a loading layer over it). */
  fun startLoading()

  fun stopLoading()
}
