/*
 * Writes a four-line connection log, runs the parser's main with stdout captured in a buffer, and
 * compares the printed report line by line.
 */
package com.dalvaza.enovia.api.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionLogParserTest {

  @Test
  void reportsOnlySessionsNeverShutDown(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("connections.log");
    // The shutdown of e=1 comes before its start; u.2 has no creator class and is never closed.
    Files.write(log, Arrays.asList(
        "10:00 Shutting safecontext down MATRIX_SESSION[e=1]",
        "09:59 Starting safecontext MATRIX_SESSION[e=1] CREATOR_CLASS[a.b.Indexer]",
        "10:01 Starting safecontext MATRIX_SESSION[u.2]",
        "10:02 a line without session"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // stdout is swapped for a buffer and restored in finally, so a failing main cannot leave later
    // output going into the buffer.
    System.setOut(new PrintStream(out, true));
    try {
      ConnectionLogParser.main(new String[] { log.toString() });
    } finally {
      System.setOut(stdout);
    }
    // Three lines name a MATRIX_SESSION, so the total is 3; e=1 counts as closed though its
    // shutdown comes first. trim drops the last line break and \R splits on any line separator.
    assertEquals(Arrays.asList("Session id 'u.2' is never closed, creator class is 'unknown'",
        "Number of unclosed sessions 1 among 3 sessions opened and closed"), Arrays.asList(out.toString().trim().split("\\R")));
  }
}
