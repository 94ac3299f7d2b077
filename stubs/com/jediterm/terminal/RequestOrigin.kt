// Stand-in for JediTerm's com.jediterm.terminal.RequestOrigin: who asked for a change (the user or the process).
package com.jediterm.terminal

enum class RequestOrigin { User, Remote }
