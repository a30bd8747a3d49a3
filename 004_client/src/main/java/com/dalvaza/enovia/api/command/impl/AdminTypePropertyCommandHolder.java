/*
 * Reads chosen properties of every admin object of one kind in a single MQL call. run builds a
 * list command with the name pattern and one select per property as placeholders, streams the Tcl
 * dump through StreamTclTreeParser, and maps each row to its id plus a map of the non-empty
 * property values. All results are read into memory before the iterator is returned.
 */
package com.dalvaza.enovia.api.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.GetAdminTypePropertyCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.command.CommandHolder;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.enovia.api.container.impl.AdminTypePropertyResultImpl;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.dalvaza.papi.enovia.commons.utils.StreamTclTreeParser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the asked properties of every admin object of one kind:
 * {@code list <kind> * select id name property[P].value … dump tcl}.
 */
public class AdminTypePropertyCommandHolder implements CommandHolder<AdminTypePropertyResult, GetAdminTypePropertyCommand> {

	@Override
	public boolean acceptCommand(Command<?> command) {
		return command instanceof GetAdminTypePropertyCommand;
	}

	@Override
	public CommandResult<AdminTypePropertyResult> run(GetAdminTypePropertyCommand command, EnoviaServerVersion version,
			ENOVIADateTimeFactory dateTimeFactory, SafeContext context, MQLCommandRunner mqlCommandRunner) throws Exception {
		// Copied once so the same order drives both the select arguments and the column lookup
		// below.
		final List<String> propertyNames = Lists.newArrayList(command.getPropertyNames());
		final StringBuilder mql = new StringBuilder("list ").append(command.getKind().getMqlName()).append(" $1 select id name");
		// $1 is the name pattern "*"; each property select is appended as the next argument.
		final List<String> args = Lists.newArrayList("*");
		for (String propertyName : propertyNames) {
			args.add("property[" + propertyName + "].value");
			// With properties [A, B] the text becomes "list <kind> $1 select id name $2 $3 dump
			// tcl;" and the args ["*", "property[A].value", "property[B].value"].
			mql.append(" $").append(args.size());
		}
		mql.append(" dump tcl;");

		final ImmutableList.Builder<AdminTypePropertyResult> results = ImmutableList.builder();
		try (Reader in = mqlCommandRunner.run(new RunMQLCommand(mql.toString(), args))) {
			final StreamTclTreeParser parser = new StreamTclTreeParser(in);
			while (parser.hasNext()) {
				final List<TclNode> columns = parser.next().getChildren();
				final Map<String, String> properties = Maps.newLinkedHashMap();
				// Columns 0 and 1 are id and name, then one column per asked property.
				for (int i = 0; i < propertyNames.size() && i + 2 < columns.size(); i++) {
					// The loop stops at whichever runs out first, the asked properties or the
					// row's columns, so a short row just leaves properties out.
					final String value = columns.get(i + 2).getData();
					// Empty values are left out, so the map holds only properties that have a
					// value, in the order asked.
					if (StringUtils.isNotEmpty(value)) {
						properties.put(propertyNames.get(i), value);
					}
				}
				// Column 0, the id, identifies the result; the name in column 1 is not used.
				results.add(new AdminTypePropertyResultImpl(columns.get(0).getData(), properties));
			}
			// The parser error is checked after the loop, so rows already read are dropped along
			// with the exception, which quotes the part parsed so far.
			if (parser.getError() != null) {
				throw new Exception("Cannot read properties of " + command.getKind().getMqlName() + " (read '" + parser.getParsedPart() + "')", parser.getError());
			}
		}
		return CommandResults.iterator(results.build().iterator(), null);
	}
}
