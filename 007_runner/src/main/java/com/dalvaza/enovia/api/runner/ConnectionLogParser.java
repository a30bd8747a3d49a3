/*
 * Scans the log line by line and keys each session by the id in its MATRIX_SESSION tag. Start
 * lines record the id with its creator class in insertion order, shutdown lines add the id to a
 * closed set, and afterwards each started id missing from that set is printed with a count.
 */
package com.dalvaza.enovia.api.runner;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Reports sessions started but never shut down in the connection log file given as first argument.
 */
public class ConnectionLogParser {


  /**
   * Ids may hold only letters, digits, '=', ':', parentheses and dots; for "MATRIX_SESSION[ab:12]"
   * the id is "ab:12", while an id with any other character fails to match and the line is
   * skipped.
   */
  private static final Pattern SESSION_PARSER = Pattern.compile("MATRIX_SESSION\\[([A-Za-z0-9\\=\\:\\(\\)\\.]+)\\]");
  private static final Pattern CREATOR_CLASS_PARSER = Pattern.compile("CREATOR_CLASS\\[([A-Za-z0-9\\.]+)\\]");


  public static void main(String[] args) throws Exception {
    File logFile = new File(args[0]);
    LineIterator lines = new LineIterator(new InputStreamReader(new FileInputStream(logFile)));
    Map<String, String> sessions = Maps.newLinkedHashMap();
    Set<String> closedSessions = Sets.newHashSet();
    // Counts matching lines, not distinct sessions, so one session that starts and shuts down adds
    // two.
    int totalSessions = 0;

    while (lines.hasNext()) {
      String line = lines.next();
      Matcher matcher = SESSION_PARSER.matcher(line);
      if (!matcher.find()) {
        continue;
      }
      totalSessions++;

      String sessionId = matcher.group(1);
      Matcher creatorClassMatcher = CREATOR_CLASS_PARSER.matcher(line);
      String creatorClass = "unknown";
      if (creatorClassMatcher.find()) {
        creatorClass = creatorClassMatcher.group(1);
      }
      // The start check comes first, so a line with both markers counts only as a start; a
      // repeated start overwrites the creator class but keeps the id's first position.
      if (StringUtils.contains(line, "Starting")) {
        sessions.put(sessionId, creatorClass);
      } else if (StringUtils.contains(line, "Shutting safecontext down")) {
        // Shutdowns are recorded even for ids never seen starting; those ids are simply never
        // reported.
        closedSessions.add(sessionId);
      }

    }
    lines.close();

    int unclosedSessions = 0;
    for (String session : sessions.keySet()) {
      if (!closedSessions.contains(session)) {
        System.out.println("Session id '" + session + "' is never closed, creator class is '" + sessions.get(session) + "'");
        unclosedSessions++;
      }

    }

    System.out.println("Number of unclosed sessions " + unclosedSessions + " among " + totalSessions + " sessions opened and closed");
  }
}
