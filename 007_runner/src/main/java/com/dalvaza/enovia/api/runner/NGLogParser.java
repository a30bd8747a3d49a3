/*
 * Scans every .log file in two run directories line by line and splits the lines into separate
 * output files. Error lines and exception lines each go to a checkout file or a general file.
 * Lines whose number falls in a configured interval are copied to report.log, and lines containing
 * any marker string are recorded. For each directory the six outputs are deleted first, then
 * reopened in append mode for each log file, so results from all logs in the directory accumulate.
 * Deleting them before listFiles keeps earlier outputs out of the scanned set.
 */
package com.dalvaza.enovia.api.runner;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

public class NGLogParser {
	public static void main(String[] args) throws Exception {
		// Markers are tested as case-sensitive substrings, so "(DOCUMENT)" alone already catches
		// the DOCUMENT closing line.
		HashSet<String> markers = Sets.newHashSet(
				"[BusinessObject(DRAWING)] : Closing command result",
				"[BusinessObject(DOCUMENT)] : Closing command result", 
				"(DOCUMENT)",
				"[DOCUMENT]"
		);
		
		File run1Dir = new File("E:\\INCIDENTS\\NG\\2016.06.14_log.log\\14");
		File run2Dir = new File("E:\\INCIDENTS\\NG\\2016.06.14_log.log\\15");
		List<File> runs = Lists.newArrayList(run1Dir, run2Dir);
		Map<File, Iterable<ReportInterval>> intervalsByRun = Maps.newHashMap();
		
		// Intervals are per directory and apply to every log file in it, using each file's own
		// zero-based line numbers.
		List<ReportInterval> intervalsRun2 = Lists.newArrayList();
		intervalsRun2.add(new ReportInterval(13901319, 13901919));
		intervalsRun2.add(new ReportInterval(21601075, 21620731));
		intervalsRun2.add(new ReportInterval(228041, 228641));
		intervalsByRun.put(run2Dir, intervalsRun2);
		List<ReportInterval> intervalsRun1 = Lists.newArrayList();
		intervalsRun1.add(new ReportInterval(0, 1000));
		intervalsRun1.add(new ReportInterval(715363, 715963));
		intervalsRun1.add(new ReportInterval(1815408, 1816008));
		intervalsRun1.add(new ReportInterval(2139325, 2139925));
		intervalsRun1.add(new ReportInterval(3022428, 3023028));
		intervalsRun1.add(new ReportInterval(3146233, 3146833));
		intervalsByRun.put(run1Dir, intervalsRun1);
		
		
		for(File dir : runs) {
			File checkoutExceptions = new File(dir, "checkoutExceptions.log");
			File checkoutErrors = new File(dir, "checkoutErrors.log");
			File exceptions = new File(dir, "exceptions.log");
			File errors = new File(dir, "errors.log");
			File report = new File(dir, "report.log");
			File lineFinds = new File(dir, "lineFinder.log");
			
			FileUtils.deleteQuietly(checkoutExceptions);
			FileUtils.deleteQuietly(checkoutErrors);
			FileUtils.deleteQuietly(exceptions);
			FileUtils.deleteQuietly(errors);
			FileUtils.deleteQuietly(report);
			FileUtils.deleteQuietly(lineFinds);
			
			for(File log : (Collection<File>) (Collection) FileUtils.listFiles(dir, new String[] { "log" }, false)) {
				FileOutputStream checkoutExceptionsOS = new FileOutputStream(checkoutExceptions, true);
				FileOutputStream checkoutErrorsOS = new FileOutputStream(checkoutErrors, true);
				FileOutputStream exceptionsOS = new FileOutputStream(exceptions, true);
				FileOutputStream errorsOS = new FileOutputStream(errors, true);
				FileOutputStream reportOS = new FileOutputStream(report, true);
				FileOutputStream lineFindOS = new FileOutputStream(lineFinds, true);
				
				LineIterator lit = new LineIterator(new InputStreamReader(new FileInputStream(log)));
				
				// Zero-based and reset for each log file, so Line[n] and interval checks refer to
				// the position within the current file.
				long currentLine = 0;
				while(lit.hasNext()) {
					String current = lit.next();
					// A line containing both "[error]" and "Exception" is written only to an
					// exception file, because isCheckoutError rejects exceptions and the general
					// error branch skips them.
					if (isError(current)) {
						if (isCheckoutError(current)) {
							checkoutErrorsOS.write(new StringBuilder("Line[").append(currentLine).append("] : '").append(current).append("'\n").toString().getBytes());
						} else {
							if (!isException(current)) {
								errorsOS.write(new StringBuilder("Line[").append(currentLine).append("] : '").append(current).append("'\n").toString().getBytes());
							}
						}
					}
					
					if (isException(current)) {
						if (isCheckoutException(current)) {
							checkoutExceptionsOS.write(new StringBuilder("Line[").append(currentLine).append("] : '").append(current).append("'\n").toString().getBytes());
						} else {
							exceptionsOS.write(new StringBuilder("Line[").append(currentLine).append("] : '").append(current).append("'\n").toString().getBytes());
						}
					}
					
					if ((currentLine % 1000) == 0) {
						System.out.println(dir + " : Processed " + currentLine + " lines");
					}
					
					if (intervalsByRun.containsKey(dir) && isInInterval(currentLine, intervalsByRun.get(dir))) {
						reportOS.write(new StringBuilder(current).append("\n").toString().getBytes());
					}
					
					if (matchesFinds(current, markers)) {
						lineFindOS.write(new StringBuilder("Line[").append(currentLine).append("] : '").append(current).append("'\n").toString().getBytes());
					}
					
					currentLine++;
				}
				lit.close();
					
				checkoutExceptionsOS.close();
				checkoutErrorsOS.close();
				exceptionsOS.close();
				errorsOS.close();
				reportOS.close();
				lineFindOS.close();
			}
			
		}
		
	}
	
	private static final boolean matchesFinds(String in, Iterable<String> finds) {
		for(String f : finds) {
			if (StringUtils.contains(in, f)) {
				return true;
			}
		}
		return false;
	}
	
	private static final boolean isInInterval(long line, Iterable<ReportInterval> intervals) {
		for(ReportInterval i : intervals) {
			if (i.matches(line)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Accepts exception lines containing both "check" and "out" in any case (a "checking" line
	 * already contains "check"), or containing "FcsException". "out" may sit inside any word, such
	 * as "timeout".
	 */
	private static final boolean isCheckoutException(String text) {
		if (!isException(text)) {
			return false;
		}
		if (StringUtils.containsIgnoreCase(text, "checking") && StringUtils.containsIgnoreCase(text, "out")) {
			return true;
		}
		if (StringUtils.containsIgnoreCase(text, "check") && StringUtils.containsIgnoreCase(text, "out")) {
			return true;
		}
		if (StringUtils.contains(text, "FcsException")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts only error lines that are not exceptions and contain "check" and "out" in any case.
	 */
	private static final boolean isCheckoutError(String text) {
		if (isException(text)) {
			return false;
		}
		if (!isError(text)) {
			return false;
		}
		
		if (StringUtils.containsIgnoreCase(text, "checking") && StringUtils.containsIgnoreCase(text, "out")) {
			return true;
		}
		if (StringUtils.containsIgnoreCase(text, "check") && StringUtils.containsIgnoreCase(text, "out")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Case-sensitive, so "exception" in lower case is not counted.
	 */
	private static final boolean isException(String text) {
		return StringUtils.contains(text, "Exception");
	}
	
	private static final boolean isError(String text) {
		return StringUtils.containsIgnoreCase(text, "[error]");
	}
	
	private static class ReportInterval {
		private final long start;
		private final long end;
		
		public ReportInterval(long start, long end) {
			this.start = start;
			this.end = end;
		}
		
		public boolean matches(long in) {
			return start <= in && in <= end;
		}
	}
}
