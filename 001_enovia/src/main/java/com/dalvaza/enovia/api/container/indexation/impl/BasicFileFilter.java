/*
 * Decides whether a file attached to an object should be indexed, using accept and exclude rules
 * that are bound to XML with JAXB. getBasicFilter builds a predicate that checks the size limit,
 * then formats, then file extensions, then file-name regexes. It returns false at the first rule
 * that rejects and true when none does, and accept(oid, container) simply applies it. Filters come
 * from JAXB through the no-argument constructor or from the Builder, and merge joins two of them
 * into a new one. Compiled regexes sit in one static cache shared by all instances, and rejection
 * reasons are logged when the trace flag or debug or verbose logging is on.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.container.indexation.FileFilter;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.HashUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * FIELD access lets JAXB read and write the private fields below directly, so no setters are
 * needed and the getters play no part in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BasicFileFilter implements FileFilter, ConfigVisitable<BasicFileFilterVisitor> {

	/**
	 * Its debug and verbose levels also switch on reason tracing, as decided in
	 * isTraceReasonEnabled.
	 */
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(BasicFileFilter.class);

	/**
	 * Maps to an accepted-formats element holding one format child per entry. The container's
	 * format is lowercased before lookup, so only lowercase entries can ever match, and an empty
	 * set turns this rule off.
	 */
	@XmlElementWrapper(name = "accepted-formats")
	@XmlElement(name = "format")
	private Set<String> acceptedFormats = Sets.newHashSet();

	@XmlElementWrapper(name = "excluded-formats")
	@XmlElement(name = "format")
	private Set<String> excludedFormats = Sets.newHashSet();

	/**
	 * Extensions are compared against the lowercased extension of the container name, which
	 * FilenameUtils returns without the dot, so entries must be lowercase and dotless to match; an
	 * empty set turns the rule off.
	 */
	@XmlElementWrapper(name = "accepted-file-extensions")
	@XmlElement(name = "extension")
	private Set<String> acceptedFileExtensions = Sets.newHashSet();

	@XmlElementWrapper(name = "excluded-file-extensions")
	@XmlElement(name = "extension")
	private Set<String> excludedFileExtensions = Sets.newHashSet();

	/**
	 * Each regex must match the whole file name, not just a part of it. Unlike the sets, this list
	 * keeps order and duplicates.
	 */
	@XmlElementWrapper(name = "accepted-file-name-regexes")
	@XmlElement(name = "regex")
	private List<String> accepetedFileNameRegexes = Lists.newArrayList();

	@XmlElementWrapper(name = "excluded-file-name-regexes")
	@XmlElement(name = "regex")
	private List<String> excludedFileNameRegexes = Lists.newArrayList();

	/**
	 * Stores and locations are carried through the builder, merge, the visitor, equality and
	 * toString in the same way as the other rule sets.
	 */
	@XmlElementWrapper(name = "accepted-stores")
	@XmlElement(name = "store")
	private Set<String> acceptedStores = Sets.newHashSet();

	@XmlElementWrapper(name = "excluded-stores")
	@XmlElement(name = "store")
	private Set<String> excludedStores = Sets.newHashSet();

	@XmlElementWrapper(name = "accepted-locations")
	@XmlElement(name = "location")
	private Set<String> acceptedLocations = Sets.newHashSet();

	@XmlElementWrapper(name = "excluded-locations")
	@XmlElement(name = "location")
	private Set<String> excludedLocations = Sets.newHashSet();

	/**
	 * Zero or below means no limit, because the check only applies when the value is positive. The
	 * no-argument constructor leaves it at 0, while the other constructors and the builder default
	 * to -1.
	 */
	@XmlElement(name = "max-file-size")
	private long maxFileSize;

	/**
	 * When true, rejection reasons are logged even if debug and verbose logging are off, and in
	 * that case they go to info.
	 */
	@XmlElement(name = "trace-reason")
	private boolean traceReason;

	/**
	 * Used by JAXB; the collections start empty, maxFileSize stays 0 (no limit) and tracing is off
	 * until the XML sets them.
	 */
	public BasicFileFilter() {
		// noop
	}

	public BasicFileFilter(boolean traceReason) {
		this.maxFileSize = -1;
		this.traceReason = traceReason;
	}

	public BasicFileFilter(long maxFileSize, boolean traceReason) {
		this.maxFileSize = maxFileSize;
		this.traceReason = traceReason;
	}

	/**
	 * The getters return the live collections, so adding to them changes this filter itself.
	 */
	public Set<String> getAcceptedFormats() {
		return acceptedFormats;
	}

	public Set<String> getExcludedFormats() {
		return excludedFormats;
	}

	public Set<String> getAcceptedFileExtensions() {
		return acceptedFileExtensions;
	}

	public Set<String> getExcludedFileExtensions() {
		return excludedFileExtensions;
	}

	public List<String> getAccepetedFileNameRegexes() {
		return accepetedFileNameRegexes;
	}

	public List<String> getExcludedFileNameRegexes() {
		return excludedFileNameRegexes;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public Set<String> getAcceptedStores() {
		return acceptedStores;
	}

	public Set<String> getExcludedStores() {
		return excludedStores;
	}


	public Set<String> getExcludedLocations() {
		return excludedLocations;
	}

	public boolean isTraceReason() {
		return traceReason;
	}

	/**
	 * Returns a new predicate that reads this filter's fields at each call, so later changes to
	 * the collections are seen; the oid is used only in trace messages. Example: with maxFileSize
	 * 1000 and accepted formats {pdf}, a 1001-byte file is rejected by size before its format is
	 * looked at, and a 500-byte file of format PDF passes because its format is lowercased to pdf.
	 */
	public Predicate<FileContainer> getBasicFilter(final String oid) {

		return new Predicate<FileContainer>() {
			@Override
			public boolean apply(FileContainer container) {

				// file size filter, no limit if value is negative
				if (maxFileSize > 0 && container.getSize() > maxFileSize) {
					// The trace check is repeated here so that the message arguments, such as the
					// joined set, are only built when they will be logged.
					if (isTraceReasonEnabled()) {
						traceReason("File '{}' on object '{}' is {} big and exceed the file size limit of {} bytes",
									container.getName(),
									oid,
									container.getSize(),
									maxFileSize);
					}

					return false;
				}

				// if there is an accepted formats set
				if (!Iterables.isEmpty(acceptedFormats)
						&& !acceptedFormats.contains(StringUtils.lowerCase(container.getFormat()))) {
					if (isTraceReasonEnabled()) {
						traceReason("File '{}' on object '{}' has format '{}' which is not one of accepted formats '{}'",
									container.getName(),
									oid,
									container.getFormat(),
									Joiner.on("', '").join(acceptedFormats));
					}
					return false;
				}

				// if there is an excluded formats set
				if (!Iterables.isEmpty(excludedFormats)
						&& excludedFormats.contains(StringUtils.lowerCase(container.getFormat()))) {
					if (isTraceReasonEnabled()) {
						traceReason("File '{}' on object '{}' has format '{}' which is not one of excluded formats '{}'",
									container.getName(),
									oid,
									container.getFormat(),
									Joiner.on("', '").join(excludedFormats));
					}
					return false;
				}

				// we have some accepted file extensions so we accepted files only with these extensions
				if (!Iterables.isEmpty(acceptedFileExtensions)
						&& !acceptedFileExtensions.contains(StringUtils.lowerCase(FilenameUtils.getExtension(container.getName())))) {
					if (isTraceReasonEnabled()) {
						traceReason("File '{}' on object '{}' has format '{}' and file extension '{}' which is not one of accepted file extensions '{}'",
									container.getName(),
									oid,
									container.getFormat(),
									FilenameUtils.getExtension(container.getName()),
									Joiner.on("', '").join(acceptedFileExtensions));
					}
					return false;
				}

				// we have some excluded file extensions so we reject files with these extensions
				if (!Iterables.isEmpty(excludedFileExtensions)
						&& excludedFileExtensions.contains(StringUtils.lowerCase(FilenameUtils.getExtension(container.getName())))) {
					if (isTraceReasonEnabled()) {
						traceReason("File '{}' on object '{}' has format '{}' and file extension '{}' which is one of excluded file extensions '{}'",
									container.getName(),
									oid,
									container.getFormat(),
									FilenameUtils.getExtension(container.getName()),
									Joiner.on("', '").join(excludedFileExtensions));
					}
					return false;
				}

				// we have some accepted file name regexes so we check that at least one match
				if (!Iterables.isEmpty(accepetedFileNameRegexes)) {
					// At least one regex must match, and the loop stops at the first hit. Example:
					// with regexes draft.* and .*pdf, the name plan.pdf fails the first and
					// matches the second, so it passes.
					boolean ok = false;
					for (String regex : accepetedFileNameRegexes) {
						// Pattern.compile throws PatternSyntaxException for a malformed regex, and
						// that happens here, when a file is checked, not when the filter is built.
						Matcher matcher = compile(regex).matcher(container.getName());
						if (matcher.matches()) {
							ok = true;
							break;
						}
					}

					if (!ok) {
						if (isTraceReasonEnabled()) {
							traceReason("File '{}' on object '{}' with format '{}' does not macthes at leats one of accepted file name regex '{}'",
										container.getName(),
										oid,
										container.getFormat(),
										Joiner.on("', '").join(accepetedFileNameRegexes));
						}
						return false;
					}
				}

				// we have some excluded file name regexes so we reject files matching one of them
				if (!Iterables.isEmpty(excludedFileNameRegexes)) {
					// A single matching regex is enough to reject the file, and the trace names
					// that regex along with the full list.
					for (String regex : excludedFileNameRegexes) {
						Matcher matcher = compile(regex).matcher(container.getName());
						if (matcher.matches()) {
							if (isTraceReasonEnabled()) {
								traceReason("File '{}' on object '{}' with format '{}' macthes at leats one of excluded file name regex ('{}') '{}'",
											container.getName(),
											oid,
											container.getFormat(),
											regex,
											Joiner.on("', '").join(excludedFileNameRegexes));
							}
							return false;
						}
					}
				}
				// Reached only when every configured rule has passed, so a filter with no rules
				// and no positive size limit accepts any file.
				return true;
			}
		};
	}

	/**
	 * Tracing is on when the flag is set or the logger is at verbose or debug, so debug logging
	 * alone makes reasons visible.
	 */
	private boolean isTraceReasonEnabled() {
		return traceReason || logger.isVerboseEnabled() || logger.isDebugEnabled();
	}

	/**
	 * Logs at the most detailed enabled level: debug if it is on, else verbose, else info. Info is
	 * reached only when the trace flag alone enabled tracing.
	 */
	private void traceReason(String message, Object... args) {
		if (!isTraceReasonEnabled()) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(message, args);
		} else if (logger.isVerboseEnabled()) {
			logger.verbose(message, args);
		} else {
			logger.info(message, args);
		}
	}

	/**
	 * Static, so one map of compiled patterns is shared by every filter instance. Entries are only
	 * ever added, one per distinct regex string.
	 */
	private static Map<String, Pattern> PATTERN_CACHE = Maps.newHashMap();

	/**
	 * Returns the cached Pattern for an identical regex string, compiling and storing it on first
	 * use; two strings that differ in any character are cached separately.
	 */
	private final Pattern compile(String regex) {
		if (PATTERN_CACHE.containsKey(regex)) {
			return PATTERN_CACHE.get(regex);
		}

		Pattern pattern = Pattern.compile(regex);
		PATTERN_CACHE.put(regex, pattern);
		return pattern;
	}

	/**
	 * Collects rules into its own collections and copies them into a fresh filter in build. One
	 * builder can therefore produce several filters, and later builder calls do not alter filters
	 * already built.
	 */
	public static class Builder {
		private final Set<String> acceptedFormats = Sets.newHashSet();
		private final Set<String> excludedFormats = Sets.newHashSet();
		private final Set<String> acceptedFileExtensions = Sets.newHashSet();
		private final Set<String> excludedFileExtensions = Sets.newHashSet();
		private final List<String> accepetedFileNameRegexes = Lists.newArrayList();
		private final List<String> excludedFileNameRegexes = Lists.newArrayList();
		private final Set<String> acceptedStores = Sets.newHashSet();
		private final Set<String> excludedStores = Sets.newHashSet();
		private final Set<String> acceptedLocations = Sets.newHashSet();
		private final Set<String> excludedLocations = Sets.newHashSet();

		/**
		 * Defaults to -1 (no limit) and tracing off unless withMaxFileSize or withTraceReason is
		 * called.
		 */
		private long maxFileSize = -1;
		private boolean traceReason = false;

		/**
		 * Private, so instances come only from builder().
		 */
		private Builder() {
		}

		/**
		 * Values are stored as given, without lowercasing, and the sets drop duplicates; single
		 * and plural adders accumulate into the same collection.
		 */
		public Builder withAcceptedFormat(String format) {
			this.acceptedFormats.add(format);
			return this;
		}

		public Builder withAcceptedFormats(Iterable<String> values) {
			Iterables.addAll(acceptedFormats, values);
			return this;
		}

		public Builder withExcludedFormat(String format) {
			this.excludedFormats.add(format);
			return this;
		}

		public Builder withExcludedFormats(Iterable<String> values) {
			Iterables.addAll(excludedFormats, values);
			return this;
		}

		public Builder withAcceptedFileExtension(String extension) {
			this.acceptedFileExtensions.add(extension);
			return this;
		}

		public Builder withAcceptedFileExtensions(Iterable<String> values) {
			Iterables.addAll(acceptedFileExtensions, values);
			return this;
		}

		public Builder withExcludedFileExtension(String extension) {
			this.excludedFileExtensions.add(extension);
			return this;
		}

		public Builder withExcludedFileExtensions(Iterable<String> values) {
			Iterables.addAll(excludedFileExtensions, values);
			return this;
		}

		/**
		 * The regex lists keep insertion order and duplicates, and getBasicFilter tries them in
		 * that order.
		 */
		public Builder withAcceptedFileNameRegex(String regex) {
			this.accepetedFileNameRegexes.add(regex);
			return this;
		}

		public Builder withAcceptedFileNameRegexes(Iterable<String> values) {
			Iterables.addAll(accepetedFileNameRegexes, values);
			return this;
		}


		public Builder withExcludedFileNameRegex(String regex) {
			this.excludedFileNameRegexes.add(regex);
			return this;
		}

		public Builder withExcludedFileNameRegexes(Iterable<String> values) {
			Iterables.addAll(excludedFileNameRegexes, values);
			return this;
		}

		public Builder withAcceptedStore(String store) {
			this.acceptedStores.add(store);
			return this;
		}

		public Builder withAcceptedStores(Iterable<String> values) {
			Iterables.addAll(acceptedStores, values);
			return this;
		}

		public Builder withExcludedStore(String store) {
			this.excludedStores.add(store);
			return this;
		}

		public Builder withExcludedStores(Iterable<String> values) {
			Iterables.addAll(excludedStores, values);
			return this;
		}

		public Builder withAcceptedLocation(String location) {
			this.acceptedLocations.add(location);
			return this;
		}

		public Builder withAcceptedLocations(Iterable<String> values) {
			Iterables.addAll(acceptedLocations, values);
			return this;
		}

		public Builder withExcludedLocation(String location) {
			this.excludedLocations.add(location);
			return this;
		}

		public Builder withExcludedLocations(Iterable<String> values) {
			Iterables.addAll(excludedLocations, values);
			return this;
		}

		/**
		 * Overwrites any earlier value; zero or negative means no limit.
		 */
		public Builder withMaxFileSize(long maxFileSize) {
			this.maxFileSize = maxFileSize;
			return this;
		}

		/**
		 * Sets the flag that makes the built filter log rejection reasons even without debug or
		 * verbose logging.
		 */
		public Builder withTraceReason() {
			this.traceReason = true;
			return this;
		}

		/**
		 * The constructor sets the size limit and trace flag, then each collection is copied into
		 * the new filter's own empty collection.
		 */
		public BasicFileFilter build() {

			BasicFileFilter filter = new BasicFileFilter(maxFileSize, traceReason);
			Iterables.addAll(filter.acceptedFormats, acceptedFormats);
			Iterables.addAll(filter.excludedFormats, excludedFormats);
			Iterables.addAll(filter.acceptedFileExtensions, acceptedFileExtensions);
			Iterables.addAll(filter.excludedFileExtensions, excludedFileExtensions);
			Iterables.addAll(filter.accepetedFileNameRegexes, accepetedFileNameRegexes);
			Iterables.addAll(filter.excludedFileNameRegexes, excludedFileNameRegexes);
			Iterables.addAll(filter.acceptedStores, acceptedStores);
			Iterables.addAll(filter.excludedStores, excludedStores);
			Iterables.addAll(filter.acceptedLocations, acceptedLocations);
			Iterables.addAll(filter.excludedLocations, excludedLocations);
			return filter;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builds a new filter whose rule collections are the unions of both inputs, leaving both
	 * inputs unchanged. A null argument is skipped, and two nulls give an empty filter with no
	 * size limit and tracing off. Example: accepted formats {pdf} and {doc} merge to {pdf, doc}.
	 */
	public static BasicFileFilter merge(BasicFileFilter filter0, BasicFileFilter filter1) {

		Builder basicFileFilterBuilder = BasicFileFilter.builder();
		if (filter0 != null) {
			basicFileFilterBuilder.withAcceptedFileExtensions(filter0.acceptedFileExtensions);
			basicFileFilterBuilder.withAcceptedFileNameRegexes(filter0.accepetedFileNameRegexes);
			basicFileFilterBuilder.withAcceptedFormats(filter0.acceptedFormats);
			basicFileFilterBuilder.withAcceptedLocations(filter0.acceptedLocations);
			basicFileFilterBuilder.withAcceptedStores(filter0.acceptedStores);
			basicFileFilterBuilder.withExcludedFileExtensions(filter0.excludedFileExtensions);
			basicFileFilterBuilder.withExcludedFileNameRegexes(filter0.excludedFileNameRegexes);
			basicFileFilterBuilder.withExcludedFormats(filter0.excludedFormats);
			basicFileFilterBuilder.withExcludedLocations(filter0.excludedLocations);
			basicFileFilterBuilder.withExcludedStores(filter0.excludedStores);
		}

		if (filter1 != null) {
			basicFileFilterBuilder.withAcceptedFileExtensions(filter1.acceptedFileExtensions);
			basicFileFilterBuilder.withAcceptedFileNameRegexes(filter1.accepetedFileNameRegexes);
			basicFileFilterBuilder.withAcceptedFormats(filter1.acceptedFormats);
			basicFileFilterBuilder.withAcceptedLocations(filter1.acceptedLocations);
			basicFileFilterBuilder.withAcceptedStores(filter1.acceptedStores);
			basicFileFilterBuilder.withExcludedFileExtensions(filter1.excludedFileExtensions);
			basicFileFilterBuilder.withExcludedFileNameRegexes(filter1.excludedFileNameRegexes);
			basicFileFilterBuilder.withExcludedFormats(filter1.excludedFormats);
			basicFileFilterBuilder.withExcludedLocations(filter1.excludedLocations);
			basicFileFilterBuilder.withExcludedStores(filter1.excludedStores);
		}

		// Uses isTraceReasonEnabled rather than the flag, so if debug or verbose logging is on
		// while merging, the result has the trace flag set even when neither input did.
		if ((filter0 != null && filter0.isTraceReasonEnabled())
				|| (filter1 != null && filter1.isTraceReasonEnabled())) {
			basicFileFilterBuilder.withTraceReason();
		}

		// With both present the smaller positive limit is kept, so 1000 and 5000 give 1000, and
		// 1000 and no limit give 1000. With one present its limit is copied.
		if (filter0 != null || filter1 != null) {
			if (filter0 != null && filter1 != null) {
				long size0 = filter0.getMaxFileSize();
				long size1 = filter1.getMaxFileSize();
				// When both are zero or negative, filter1's value is kept, which still means no
				// limit; for example, 0 and -1 give -1.
				basicFileFilterBuilder.withMaxFileSize(size0 <= 0 ? size1 : (size1 <= 0 ? size0 : Math.min(size0, size1)));
			} else if (filter0 != null && filter1 == null) {
				basicFileFilterBuilder.withMaxFileSize(filter0.getMaxFileSize());
			} else if (filter0 == null && filter1 != null) {
				basicFileFilterBuilder.withMaxFileSize(filter1.getMaxFileSize());
			}
		}
		return basicFileFilterBuilder.build();
	}

	/**
	 * Builds a fresh predicate on every call and applies it once.
	 */
	@Override
	public boolean accept(String oid, FileContainer container) {
		return getBasicFilter(oid).apply(container);
	}

	/**
	 * Hands each rule set to the visitor in a fixed order, ending with size and trace. The live
	 * field collections are passed, not copies, so a visitor that changes them changes this
	 * filter.
	 */
	@Override
	public void accept(BasicFileFilterVisitor visitor) {
		visitor.visitAcceptedFormats(acceptedFormats);
		visitor.visitExcludedFormats(excludedFormats);
		visitor.visitAcceptedFileExtensions(acceptedFileExtensions);
		visitor.visitExcludedFileExtensions(excludedFileExtensions);
		visitor.visitAccepetedFileNameRegexes(accepetedFileNameRegexes);
		visitor.visitExcludedFileNameRegexes(excludedFileNameRegexes);
		visitor.visitAcceptedStores(acceptedStores);
		visitor.visitExcludedStores(excludedStores);
		visitor.visitAcceptedLocations(acceptedLocations);
		visitor.visitExcludedLocations(excludedLocations);
		visitor.visitMaxFileSize(maxFileSize);
		visitor.visitTraceReason(traceReason);
	}

    /**
     * Combines the component hashes with XOR. The regex lists go through HashUtils, while the sets
     * use their own order-independent hashCode.
     */
    @Override
    public int hashCode() {
            return acceptedFormats.hashCode() ^
                    excludedFormats.hashCode() ^
                    acceptedFileExtensions.hashCode() ^
                    excludedFileExtensions.hashCode() ^
                    HashUtils.hashCode(accepetedFileNameRegexes) ^
                    HashUtils.hashCode(excludedFileNameRegexes) ^
                    acceptedStores.hashCode() ^
                    excludedStores.hashCode() ^
                    acceptedLocations.hashCode() ^
                    excludedLocations.hashCode() ^
                    Long.hashCode(maxFileSize) ^
                    Boolean.hashCode(traceReason);
    }

    /**
     * Any BasicFileFilter, including a subclass, is compared field by field. Sets are compared
     * without regard to order, but regex lists are compared element by element in order, so the
     * same regexes in a different order are unequal.
     */
    @Override
    public boolean equals(Object thisObj) {
        if (thisObj == this) {
            return true;
        }

        if (!(thisObj instanceof BasicFileFilter)) {
            return false;
        }

        BasicFileFilter thatObj = BasicFileFilter.class.cast(thisObj);
        return maxFileSize == thatObj.maxFileSize &&
                traceReason == thatObj.traceReason &&
                acceptedFormats.equals(thatObj.acceptedFormats) &&
                excludedFormats.equals(thatObj.excludedFormats) &&
                acceptedFileExtensions.equals(thatObj.acceptedFileExtensions) &&
                excludedFileExtensions.equals(thatObj.excludedFileExtensions) &&
                Iterables.elementsEqual(accepetedFileNameRegexes, thatObj.accepetedFileNameRegexes) &&
                Iterables.elementsEqual(excludedFileNameRegexes, thatObj.excludedFileNameRegexes) &&
                acceptedStores.equals(thatObj.acceptedStores) &&
                excludedStores.equals(thatObj.excludedStores) &&
                acceptedLocations.equals(thatObj.acceptedLocations) &&
                excludedLocations.equals(thatObj.excludedLocations);
    }

    /**
     * Values are joined with a quote-comma-quote separator so that each one appears quoted, and
     * the order of set values follows HashSet iteration.
     */
    @Override
	public String toString() {
		return String
				.format("BasicFileFilter [acceptedFormats='%s', excludedFormats='%s', acceptedFileExtensions='%s', excludedFileExtensions='%s', accepetedFileNameRegexes='%s', excludedFileNameRegexes='%s', acceptedStores='%s, excludedStores='%s, acceptedLocations='%s, excludedLocations='%s', maxFileSize='%s', traceReason='%s']",
						Joiner.on("', '").join(acceptedFormats),
						Joiner.on("', '").join(excludedFormats),
						Joiner.on("', '").join(acceptedFileExtensions),
						Joiner.on("', '").join(excludedFileExtensions),
						Joiner.on("', '").join(accepetedFileNameRegexes),
						Joiner.on("', '").join(excludedFileNameRegexes),
						Joiner.on("', '").join(acceptedStores),
						excludedStores,
						Joiner.on("', '").join(acceptedLocations),
						Joiner.on("', '").join(excludedLocations),
						maxFileSize,
						traceReason);
	}
}
