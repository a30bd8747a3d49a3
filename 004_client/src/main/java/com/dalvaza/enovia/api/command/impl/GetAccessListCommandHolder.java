/*
 * Lists ENOVIA access lists through one MQL call and turns each row of its Tcl dump into an
 * AccessListItem. run picks the query with or without a modified-after date, checks that each row
 * has the six selected columns, and reads the entry column as a list of values. AccessListItem is
 * a read-only item exposing name, mxname, mxov, mxpass and mxentry as keys, a URI built from name,
 * tenant and mxpass, and the modified time as its stamp. All rows are read before the iterator is
 * returned.
 */
package com.dalvaza.enovia.api.command.impl;

import com.dalvaza.enovia.api.client.command.Command;
import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.CommandResults;
import com.dalvaza.enovia.api.client.command.impl.GetAccessListCommand;
import com.dalvaza.enovia.api.client.command.impl.RunMQLCommand;
import com.dalvaza.enovia.api.client.impl.SafeContext;
import com.dalvaza.enovia.api.command.CommandHolder;
import com.dalvaza.enovia.api.container.AccessList;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.MQLCommandRunner;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import com.dalvaza.papi.enovia.commons.utils.StreamTclTreeParser;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the ENOVIA access lists, modified since the command's date when it has one:
 * {@code list accesslist [modified after D] * select name mxname mxov mxpass mxentry modified dump tcl}.
 */
public class GetAccessListCommandHolder implements CommandHolder<AccessList, GetAccessListCommand> {

	/**
	 * Each row's columns follow this order: name, mxname, mxov, mxpass, mxentry, modified.
	 */
	private static final String SELECTS = " select name mxname mxov mxpass mxentry modified dump tcl;";

	@Override
	public boolean acceptCommand(Command<?> command) {
		return command instanceof GetAccessListCommand;
	}

	@Override
	public CommandResult<AccessList> run(GetAccessListCommand command, EnoviaServerVersion version,
			ENOVIADateTimeFactory dateTimeFactory, SafeContext context, MQLCommandRunner mqlCommandRunner) throws Exception {
		final RunMQLCommand mql;
		// A null or empty date means no date filter.
		if (StringUtils.isNotEmpty(command.getSinceDate())) {
			// The date is bound to $1 and the name pattern "*" to $2.
			mql = new RunMQLCommand("list accesslist modified after $1 $2" + SELECTS, Lists.newArrayList(command.getSinceDate(), "*"));
		} else {
			mql = new RunMQLCommand("list accesslist $1" + SELECTS, Lists.newArrayList("*"));
		}
		final ImmutableList.Builder<AccessList> results = ImmutableList.builder();
		// The reader is closed when the block ends, on success or on error.
		try (Reader in = mqlCommandRunner.run(mql)) {
			final StreamTclTreeParser parser = new StreamTclTreeParser(in);
			while (parser.hasNext()) {
				final List<TclNode> columns = parser.next().getChildren();
				// A row with fewer than six columns stops the whole load; extra columns are
				// ignored.
				if (columns.size() < 6) {
					throw new Exception("Access list line with " + columns.size() + " columns instead of 6: " + columns);
				}
				// mxentry comes back as a nested Tcl list, so each child node's data becomes one
				// entry.
				final List<String> entries = Lists.newArrayList(Iterables.transform(columns.get(4).getChildren(), TclNode.NodeToDataFun));
				final String modified = columns.get(5).getData();
				// The tenant comes from the connection and the source from the command; an empty
				// modified value gives a null date instead of a parse.
				results.add(new AccessListItem(context.getTenant(), command.getSource(), columns.get(0).getData(), columns.get(1).getData(),
						columns.get(2).getData(), columns.get(3).getData(), entries,
						StringUtils.isEmpty(modified) ? null : dateTimeFactory.parseFromEnoviaString(modified)));
			}
			// Errors are checked after the loop, so a broken dump fails the whole command and none
			// of the rows read so far is returned.
			if (parser.getError() != null) {
				throw new Exception("Cannot read access lists (read '" + parser.getParsedPart() + "')", parser.getError());
			}
		}
		return CommandResults.iterator(results.build().iterator(), null);
	}

	/**
	 * Immutable value for one access list row; it has no links, files or security entries.
	 */
	private static final class AccessListItem implements AccessList {

		private static final String NAME = "name";
		private static final String MXNAME = "mxname";
		private static final String MXOV = "mxov";
		private static final String MXPASS = "mxpass";
		private static final String MXENTRY = "mxentry";
		/**
		 * The modified time is not among the keys; it is reached only through getStamp and
		 * getModified.
		 */
		private static final Set<String> KEYS = ImmutableSet.of(NAME, MXNAME, MXOV, MXPASS, MXENTRY);

		private final String tenant;
		private final String source;
		private final String name;
		private final String mxName;
		private final String mxOV;
		private final String mxPass;
		private final List<String> mxEntries;
		private final ENOVIADateTime modified;

		private AccessListItem(String tenant, String source, String name, String mxName, String mxOV, String mxPass,
				List<String> mxEntries, ENOVIADateTime modified) {
			this.tenant = tenant;
			this.source = source;
			this.name = name;
			this.mxName = mxName;
			this.mxOV = mxOV;
			this.mxPass = mxPass;
			this.mxEntries = mxEntries;
			this.modified = modified;
		}

		@Override
		public String getId() {
			return name;
		}

		/**
		 * With name "N", a null tenant and mxpass "P" the URI is "eno:acl:N:::P", because a null
		 * tenant becomes an empty string.
		 */
		@Override
		public String getURI() {
			// Same form as DefaultCVGraphManager.getACLURI: "eno:acl:<name>:<tenant>::<mxpass>".
			return "eno:acl:" + name + ":" + Strings.nullToEmpty(tenant) + "::" + mxPass;
		}

		@Override
		public List<String> getTypes() {
			return Collections.singletonList("AccessList");
		}

		@Override
		public String getStamp() {
			// The stamp is the date text as the server gave it, or null when no date was read.
			return modified == null ? null : modified.getOriginalDateTime();
		}

		@Override
		public String getSource() {
			return source;
		}

		@Override
		public Collection<String> getKeys() {
			return KEYS;
		}

		@Override
		public Optional<String> getFirstValue(String key) {
			// An unknown key, a key with no value and an empty first entry all give an absent
			// Optional.
			return Optional.fromNullable(Strings.emptyToNull(Iterables.getFirst(getValues(key), null)));
		}

		@Override
		public Iterable<String> getValues(String key) {
			// mxentry returns the entry list as built, even when it is empty.
			if (MXENTRY.equals(key)) {
				return mxEntries;
			}
			// Any key other than the four single-valued ones maps to null and so gives an empty
			// list.
			final String value = NAME.equals(key) ? name : MXNAME.equals(key) ? mxName : MXOV.equals(key) ? mxOV : MXPASS.equals(key) ? mxPass : null;
			return StringUtils.isEmpty(value) ? Collections.<String>emptyList() : Collections.singletonList(value);
		}

		@Override
		public boolean containsKey(String key) {
			// True for every key in KEYS, even one whose value is empty, in which case getValues
			// returns an empty list.
			return KEYS.contains(key);
		}

		@Override
		public Iterable<ItemLink> getLinks() {
			return Collections.emptyList();
		}

		@Override
		public Iterable<BinaryContainer> getBinaryContainers() {
			return Collections.emptyList();
		}

		@Override
		public void addBinaryContainers(BinaryContainer binaryContainer) {
			// Access lists carry no files.
		}

		@Override
		public Set<String> getSecurity() {
			return Collections.emptySet();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getMxName() {
			return mxName;
		}

		@Override
		public String getMxOV() {
			return mxOV;
		}

		@Override
		public String getMxPass() {
			return mxPass;
		}

		@Override
		public Iterable<String> getMxEntries() {
			return mxEntries;
		}

		@Override
		public ENOVIADateTime getModified() {
			return modified;
		}
	}
}
