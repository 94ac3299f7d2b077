// Stand-in for JediTerm's com.jediterm.terminal.TtyConnector: the connection between a terminal
// view and a process.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;
import java.awt.Dimension;

public interface TtyConnector {
  int read(char[] buf, int offset, int length) throws java.io.IOException;

  void write(byte[] bytes) throws java.io.IOException;

  void write(String string) throws java.io.IOException;

  boolean isConnected();

  int waitFor() throws InterruptedException;

  boolean ready() throws java.io.IOException;

  String getName();

  void close();

  default void resize(TermSize termSize) {}

  @Deprecated
  default void resize(Dimension termWinSize) {
    resize(new TermSize(termWinSize.width, termWinSize.height));
  }

  @Deprecated
  default void resize(Dimension termWinSize, Dimension pixelSize) {
    if (termWinSize != null) resize(termWinSize);
  }

  @Deprecated
  default boolean init(Questioner q) {
    return true;
  }
}
