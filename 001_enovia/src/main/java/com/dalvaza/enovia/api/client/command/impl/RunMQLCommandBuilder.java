/*
 * Checks an MQL command string against a fixed allow-list of regular expressions and turns it into
 * a RunMQLCommand. When the caller gave no arguments, it rewrites the literal values into numbered
 * $n placeholders. Callers set the text, the streaming flag and any arguments through chained
 * with-methods, then call build. build tries the query patterns in list order and then, only in an
 * ODT context, the schema add/delete patterns, and the first whole-string match wins. parseCommand
 * walks that match's groups to collect the arguments and rewrite the text, and a command that no
 * pattern matches raises IllegalArgumentException.
 */
package com.dalvaza.enovia.api.client.command.impl;

import com.dalvaza.enovia.api.client.command.CommandBuilder;
import com.dalvaza.enovia.api.container.MQLCommandResult;
import com.dalvaza.enovia.api.container.helper.ODTHelper;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RunMQLCommandBuilder implements CommandBuilder<MQLCommandResult, RunMQLCommandBuilder, RunMQLCommand> {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(RunMQLCommandBuilder.class);

	// The values stop before a trailing dump clause, which stays in the command and is no argument.
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_1 = Pattern.compile("eval expr \\\'(count true|count TRUE|\\$[0-9]+)\\\' on temp query bus ((?:(?!dump\\s+tcl)[A-Za-z0-9\\/\"\'\\*\\s])+) ((?:(?!dump\\s+tcl)[A-Za-z0-9\\/\"\'\\*\\s])+) ((?:(?!dump\\s+tcl)[A-Za-z0-9\\/\"\'\\*\\s])+)(?:\\s+dump\\s+tcl)*;"); 

	/**
	 * Unlike the first pattern, this one also takes a where clause, and the captured word where
	 * sets the flag that makes parseCommand treat the next group as conditions instead of plain
	 * values.
	 */
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_2 = Pattern.compile("eval expr \\\'(count true|count TRUE|\\$[0-9]+)\\\'\\s+on\\s+temp\\s+query\\s+bus\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+(where)*\\s+([A-Za-z0-9\\/\\\"\'\\*\\[\\]\\$\\!\\=\\.\\s]+);"); 
	
	/**
	 * Groups 4 and 6 capture the keywords where and select themselves, so parseCommand knows that
	 * group 5 holds conditions and group 7 holds selectables.
	 */
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_3 = Pattern.compile("temp\\s+query\\s+bus\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+(where)*\\s+([A-Za-z0-9\\/\\\"\'\\*\\[\\]\\$\\!\\=\\.\\s]+)\\s+(select)*\\s+([A-Za-z0-9\\/\\\"\\*\\[\\]\\$\\s]+);");
	
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_4 = Pattern.compile("temp\\s+query\\s+bus\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+(select)*\\s+([A-Za-z0-9\\/\\\"\\*\\[\\]\\$\\s]+);");

	/**
	 * This pattern has no closing semicolon of its own, and commandMatcher's wrapper makes one
	 * optional, so a bare three-value query matches.
	 */
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_5 = Pattern.compile("temp\\s+query\\s+bus\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)");

	// print bus
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_6 = Pattern.compile("print\\s+bus\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+(select)*\\s+([A-Za-z0-9\\/\\\"\\*\\[\\]\\$\\s]+);");

	// print bus
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_7 = Pattern.compile("print\\s+bus\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+(select)*\\s+([A-Za-z0-9\\/\\\"\\*\\[\\]\\$\\s]+);");
	
	// print bus
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_8 = Pattern.compile("print\\s+bus\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+);");
	
	// print bus
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_9 = Pattern.compile("print\\s+bus\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+);");
	
	// list policy
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_10 = Pattern.compile("list\\s+policy\\s+([A-Za-z0-9\\/\\*\\$\\s\\.]+)\\s+(select)*\\s+([A-Za-z\\*\\$\\s\\.]+)?;");
	
	// print person ... select ... dump ...
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_11 = Pattern.compile("print\\s+person\\s+([A-Za-z0-9\\/\\*\\$\\s\\.\\\"\']+)\\s+(select)\\s+([A-Za-z0-9\\.\\$]+)\\s+dump\\s+[A-Za-z0-9\\|\\/\\$]+;");
	
	// print person ... select ...
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_12 = Pattern.compile("print\\s+person\\s+([A-Za-z0-9\\/\\*\\$\\s\\.\\\"\']+)\\s+(select)\\s+([A-Za-z0-9\\.\\$]+);");

	// list role ... select ...
	private static final Pattern BUSINESS_OBJECT_QUERY_PATTERN_13 = Pattern.compile("list\\s+role\\s+([A-Za-z0-9\\/\\*\\$\\s\\.\\\"\']+)\\s+(select)\\s+([A-Za-z0-9\\.\\$]+);");

	/**
	 * These schema-changing commands are accepted only in an ODT context, and since they have no
	 * where or select group, every captured group becomes a placeholder.
	 */
	private static final Pattern ODT_BUSINESS_OBJECT_TYPE_ADD = Pattern.compile("add\\s+type\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+attribute\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)");
	private static final Pattern ODT_BUSINESS_OBJECT_TYPE_DEL = Pattern.compile("del\\s+type\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)");
	private static final Pattern ODT_REL_OBJECT_TYPE_ADD      = Pattern.compile("add\\s+relationship\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+from\\s+type\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)\\s+to\\s+type\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)");
	private static final Pattern ODT_REL_OBJECT_TYPE_DEL 	  = Pattern.compile("del\\s+relationship\\s+([A-Za-z0-9\\/\\\"\'\\*\\$\\s]+)");
	
	/**
	 * Order matters because build returns on the first pattern that matches the whole string, so
	 * an earlier pattern decides the group layout parseCommand sees.
	 */
	private static final Collection<Pattern> SUPPORTED_FIND_PATTERN = 
			
		ImmutableList.of(BUSINESS_OBJECT_QUERY_PATTERN_1,
				 BUSINESS_OBJECT_QUERY_PATTERN_2,
				 BUSINESS_OBJECT_QUERY_PATTERN_3,
				 BUSINESS_OBJECT_QUERY_PATTERN_4,
				 BUSINESS_OBJECT_QUERY_PATTERN_5,
				 BUSINESS_OBJECT_QUERY_PATTERN_6,
				 BUSINESS_OBJECT_QUERY_PATTERN_7,
				 BUSINESS_OBJECT_QUERY_PATTERN_8,
				 BUSINESS_OBJECT_QUERY_PATTERN_9,
				 BUSINESS_OBJECT_QUERY_PATTERN_10,
				 BUSINESS_OBJECT_QUERY_PATTERN_11,
				 BUSINESS_OBJECT_QUERY_PATTERN_12,
				 BUSINESS_OBJECT_QUERY_PATTERN_13);
	
	private static final Collection<Pattern> SUPPORTED_ODT_PATTERNS =
			
		ImmutableList.of(ODT_BUSINESS_OBJECT_TYPE_ADD,
				         ODT_BUSINESS_OBJECT_TYPE_DEL,
				         ODT_REL_OBJECT_TYPE_ADD,
				         ODT_REL_OBJECT_TYPE_DEL);
	
	private String mql;

	/**
	 * Arguments add up across withArgument and withArguments calls, duplicates included, and are
	 * never cleared; when this list is non-empty, build passes the MQL text through unchanged.
	 */
	private final List<String> arguments = Lists.newArrayList();

	/**
	 * This stays false unless withStreaming sets it.
	 */
	private boolean isStreaming;

	public RunMQLCommandBuilder withMQL(String mql) {

		this.mql = mql;

		return this;
	}

	public RunMQLCommandBuilder withStreaming(boolean isStreaming) {

		this.isStreaming = isStreaming;

		return this;
	}

	public RunMQLCommandBuilder withArgument(String argument) {

		this.arguments.add(argument);

		return this;
	}

	public RunMQLCommandBuilder withArguments(Iterable<String> values) {

		Iterables.addAll(this.arguments, values);

		return this;
	}

	@Override
	public RunMQLCommand build() {
		
		// Only MQL commands matching a supported pattern are allowed
		for (Pattern p : SUPPORTED_FIND_PATTERN) {

			final Matcher m = commandMatcher(p, mql);

			// matches() requires the whole padded string to fit the pattern, so a command that
			// only starts like a supported one is rejected.
			if (m.matches()) {
				
				if (CollectionUtils.isEmpty(this.arguments)) {
					
					logger.info("Found pattern '{}' for query '{}'", p.pattern(), mql);
					
					return parseCommand(mql, m);	
					
				} 
				
				// With caller arguments the text is kept as given and the caller's list is used
				// instead of parsed values.
				return new RunMQLCommand(mql, arguments, false, isStreaming);
			}
		}

		// ODT patterns are tried only after no query pattern matched.
		if (ODTHelper.getInstance().isODTContext()) {
			
			for (Pattern p : SUPPORTED_ODT_PATTERNS) {

				final Matcher m = commandMatcher(p, mql);

				if (m.matches()) {
					
					if (CollectionUtils.isEmpty(this.arguments)) {
						
						logger.info("Found pattern '{}' for query '{}'", p.pattern(), mql);
						
						return parseCommand(mql, m);	
						
					} 
					
					// This branch passes true and uses the three-argument constructor, so the
					// streaming flag is not forwarded.
					return new RunMQLCommand(mql, arguments, true);
				}
			}
		}
		
		// This is reached when nothing matched, which includes ODT commands issued outside an ODT
		// context.
		throw new IllegalArgumentException("MQL command '" + mql + "' is not allowed");
	}
	
	/**
	 * The stored pattern is wrapped in a non-capturing group so its group numbers stay the same,
	 * with leading and trailing whitespace and an extra semicolon allowed; a new Pattern is
	 * compiled on every call.
	 */
	private static Matcher commandMatcher(final Pattern p, final String mql) {
		
		return Pattern.compile("\\s*(?:" + p.pattern() + ")\\s*;?\\s*").matcher(mql);
	}
	
	/**
	 * cursor is shared by plain values, select tokens and where values, so placeholders are
	 * numbered in group order and proxyArguments holds each value at index n-1 for placeholder $n.
	 */
	private final RunMQLCommand parseCommand(final String mql, final Matcher m) {
		
		final List<String> proxyArguments = Lists.newArrayList();
		
		String parsedMql = mql;
		
		boolean isSelect = false;
		
		boolean isWhere = false;
		
		int cursor = 1;
		
		int searchFrom = 0;
		
		for (int i = 1; i <= m.groupCount(); i++) {
			
			final String value = m.group(i);
			
			if (logger.isVerboseEnabled()) {
				logger.verbose("ARG='{}'", value);
			}
			
			// An optional group that matched nothing, such as an absent where keyword, is null and
			// skipped.
			if (value != null) {
				
				// A group containing select or where only sets a flag; the next non-null group is
				// then read as a select list or where clause, and the flag is cleared.
				if (!StringUtils.contains(value, "select") && !StringUtils.contains(value, "where")) {
					
					if (!isSelect && !isWhere) {
						
						proxyArguments.add(StringUtils.remove(value, "\""));
						
						// The first occurrence after the previous placeholder is replaced, so a
						// value such as "1" does not hit the digit of an earlier "$1".
						final int at = StringUtils.indexOf(parsedMql, value, searchFrom);
						parsedMql = parsedMql.substring(0, at) + "$" + cursor + parsedMql.substring(at + value.length());
						// For "print bus Part 1 A;" the value Part at index 10 gives "print bus $1
						// 1 A;" and searchFrom 12, just past "$1", and the value 1 is then found
						// at 13, giving "print bus $1 $2 A;".
						searchFrom = at + String.valueOf(cursor).length() + 1;
						
						cursor++;
						
					} else if (isSelect) {
						
						if (logger.isVerboseEnabled()) {
							logger.verbose("SELECTS::'{}'", value);
						}
						
						// Each space-separated token other than dump or tcl becomes an argument
						// and is swapped once in this copy, so with cursor 3, "name id" becomes
						// "$3 $4" with arguments name and id.
						String select = value; String[] selectTokens = StringUtils.split(value, " ");
						
						for (int jj = 0; jj < selectTokens.length; jj++) {
							
							final String buff = selectTokens[jj];
							
							if (!StringUtils.containsIgnoreCase(buff, "dump") && (!StringUtils.containsIgnoreCase(buff, "tcl"))) {
								
								proxyArguments.add(buff);
								
								select = StringUtils.replaceOnce(select, buff, "$" + cursor);
								
								cursor++;
								
							} else {
								
								if (logger.isVerboseEnabled()) {
									logger.verbose("Skipping '{}'", buff);
								}
							}
						}
						
						// Every occurrence of the original select block in parsedMql takes the
						// rewritten copy.
						parsedMql = StringUtils.replace(parsedMql, value, select);
						
						isSelect = false;
						
					} else if (isWhere) {
						
						if (logger.isVerboseEnabled()) {
							logger.verbose("WHERE::'{}'", value);
						}
						
						String queryCond = value; String[] tmp = StringUtils.split(value, " ");
						
						for (int jj = 0; jj < tmp.length; jj++) {
							
							final String buff = tmp[jj];
							
							if ((StringUtils.contains(buff, "==")) || (StringUtils.contains(buff, "!="))) {
								
								// The second argument of StringUtils.split is a set of separator
								// characters, with adjacent separators merged, so "name=='abc'"
								// gives name and 'abc', and "state!=x" splits on '=' into state!
								// and x.
								String[] tmp2 = StringUtils.split(buff, "==");
								
								// Fewer than two parts means no value followed the operator; for
								// example "name==" yields only name, the retry on '!' and '='
								// gives the same, and parsing fails.
								if (tmp2.length < 2) {
									
									if (StringUtils.contains(buff, "!=")) {
										tmp2 = StringUtils.split(buff, "!=");
									}
									
									if (tmp2.length < 2) {
										
										final IllegalArgumentException e = new IllegalArgumentException("Failed to parse where argument '" + buff + "' on block '" + value + "'");
										
										throw e;
									}
								}
								
								final String tmpValue = tmp2[1];
								
								// Single and double quotes are stripped from the stored value.
								proxyArguments.add(StringUtils.remove(StringUtils.remove(tmpValue, "'"), "\""));
								
								// The search text and the stored argument both have quotes removed.
								// So "name=='abc'" stores abc and the clause becomes
								// "name=='$n'".
								queryCond = StringUtils.replaceOnce(queryCond, StringUtils.remove(StringUtils.remove(tmpValue, "'"), "\""), "$" + cursor);
								
								cursor++;
							}
						}
						
						// Every occurrence of the original where clause in parsedMql takes the
						// rewritten one.
						parsedMql = StringUtils.replace(parsedMql, value, queryCond);
						
						isWhere = false;
					}
					
				} else {
					
					if (StringUtils.contains(value, "select")) {
						
						if (logger.isVerboseEnabled()) {
							logger.verbose("SELECT FOUND");
						}
						
						isSelect = true;
						
					} else if (StringUtils.contains(value, "where")) {
						
						if (logger.isVerboseEnabled()) {
							logger.verbose("WHERE FOUND");
						}
						
						isWhere = true;
					} 
				}
			}
		}
		
		logger.info("Parameterized MQL command '{}' with arguments '{}'", parsedMql, Joiner.on("', '").join(proxyArguments));
		
		// A parsed command, whether its pattern came from the query or the ODT list, is built with
		// false and the builder's streaming flag.
		return new RunMQLCommand(parsedMql, proxyArguments, false, isStreaming);
	
	}
}
