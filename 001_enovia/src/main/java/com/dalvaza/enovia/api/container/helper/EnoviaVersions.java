/*
 * Models server releases as EnoviaServerVersion values built by buildVersion, with ready-made
 * constants, stepping to the next release, ranges, per-version features and parsing of version
 * strings. Versions order by major year and then by the x flag, the x release coming after the
 * plain one of the same year. The 3DXP flag and hotfix level take no part in comparison, equality
 * or hashing. parseServerVersion keeps the raw input as the string form.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class EnoviaVersions {

	/**
	 * Group 1 is a character class, so any run of its characters just before the optional V/6 and
	 * "R" sets the 3DXP flag. Group 3 is a year starting with 20 plus optional lowercase x, and
	 * group 4 takes trailing dots, H/F letters and digits.
	 */
	private static final Pattern VERSION_CATCHER = Pattern.compile("([3DEXPERIENCE]*)\\s*([V6])*R(20[0-9]{2}[x]*)([\\.HFhf0-9]*)");
	private static final int THREE_DXP_GROUP_INDEX = 1;
	private static final int VERSION_WITH_X_GROUP_INDEX = 3;
	private static final int HOTFIX_GROUP_INDEX = 4;
	
	/**
	 * Throwing here makes even reflective instantiation fail; only static members are meant to be
	 * used.
	 */
	private EnoviaVersions() {
		throw new IllegalAccessError("Not allowed");
	}

	/*
	 * Building V6 EnoviaServerVersionEnumerator
	 */
	public static final EnoviaServerVersion V6R2009 = buildVersion(false, 2009, false, null,"V6R2009");
	public static final EnoviaServerVersion V6R2009x = buildVersion(false, 2009, true, null,"V6R2009x");
	public static final EnoviaServerVersion V6R2010 = buildVersion(false, 2010, false, null,"V6R2010");
	public static final EnoviaServerVersion V6R2010x = buildVersion(false, 2010, true, null,"V6R2010x");
	public static final EnoviaServerVersion V6R2011 = buildVersion(false, 2011, false, null,"V6R2011");
	public static final EnoviaServerVersion V6R2011x = buildVersion(false, 2011, true, null,"V6R2011x");
	public static final EnoviaServerVersion V6R2012 = buildVersion(false, 2012, false, null,"V6R2012");
	public static final EnoviaServerVersion V6R2012x = buildVersion(false, 2012, true, null,"V6R2012x");
	public static final EnoviaServerVersion V6R2013 = buildVersion(false, 2013, false, null,"V6R2013");
	public static final EnoviaServerVersion V6R2013x = buildVersion(false, 2013, true, null,"V6R2013x");
	public static final EnoviaServerVersion V6R2014 = buildVersion(false, 2014, false, null,"V6R2014");
	public static final EnoviaServerVersion V6R2014x = buildVersion(false, 2014, true, null,"V6R2014x");
	public static final EnoviaServerVersion V6R2015 = buildVersion(false, 2015, false, null,"V6R2015");
	public static final EnoviaServerVersion V6R2015x = buildVersion(false, 2015, true, null,"V6R2015x");
	public static final EnoviaServerVersion V6R2016 = buildVersion(false, 2016, false, null,"V6R2016");
	public static final EnoviaServerVersion V6R2016x = buildVersion(false, 2016, true, null,"V6R2016x");
	public static final EnoviaServerVersion V6R2017x = buildVersion(false, 2017, true, null,"V6R2017x");
	public static final EnoviaServerVersion V6R2018x = buildVersion(false, 2018, true, null,"V6R2018x");
	public static final EnoviaServerVersion V6R2019x = buildVersion(false, 2019, true, null,"V6R2019x");
	public static final EnoviaServerVersion V6R2020x = buildVersion(false, 2020, true, null,"V6R2020x");
	public static final EnoviaServerVersion V6R2021x = buildVersion(false, 2021, true, null,"V6R2021x");
	public static final EnoviaServerVersion V6R2022x = buildVersion(false, 2022, true, null,"V6R2022x");
	public static final EnoviaServerVersion V6R2023x = buildVersion(false, 2023, true, null,"V6R2023x");
	
	/**
	 * theVersionString is returned by toString and getProductVersion and is not checked against
	 * the other arguments.
	 */
	public static final EnoviaServerVersion buildVersion(final boolean threeDXP, final int majorVersion, final boolean xVersion, final String hotFixLevel, String theVersionString) {
		return new EnoviaServerVersion() {

			@Override
			public int compareTo(EnoviaServerVersion o) {
				if (o == null) {
					throw new NullPointerException("Cannot compare '" + this.toString() + "' with null version");
				} else {
					if (this.getMajorVersion() != o.getMajorVersion()) {
						return this.getMajorVersion() - o.getMajorVersion();
					} else {
						if (this.isXVersion()) {
							return o.isXVersion() ? 0 : 1;
						} else {
							return o.isXVersion() ? -1 : 0;
						}
					}
				}
			}

			@Override
			public boolean isXVersion() {
				return xVersion;
			}
			
			@Override
			public boolean is3DXP() {
				return threeDXP;
			}
			
			@Override
			public int getMajorVersion() {
				return majorVersion;
			}

			@Override
			public String getHotFixLevel() {
				return hotFixLevel;
			}
			
			@Override
			public boolean isEqualTo(EnoviaServerVersion o) {
				// Ignores 3DXP and hotfix, so a parsed "3DEXPERIENCE R2017x" is equal to V6R2017x.
				return this.getMajorVersion() == o.getMajorVersion() && this.isXVersion() == o.isXVersion();
			}
			
			@Override
			public boolean isBefore(EnoviaServerVersion o) {
				return this.compareTo(o) < 0;
			}

			@Override
			public boolean isAfter(EnoviaServerVersion o) {
				return this.compareTo(o) > 0;
			}
			
			@Override
			public String toString() {
				return theVersionString;
			}
			
			public String getProductVersion() {
				return theVersionString;
			}
			
			@Override
			public int hashCode() {
				// Hashes the same two fields isEqualTo compares, keeping hashCode consistent with
				// equals.
				return 31 * Integer.hashCode(this.getMajorVersion()) ^ Boolean.hashCode(this.isXVersion());
			}
			
			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (!(o instanceof EnoviaServerVersion)) return false;
				return this.isEqualTo(EnoviaServerVersion.class.cast(o));
			}
		};
	}
	
	/**
	 * A plain release steps to the x release of the same year and an x release steps to the plain
	 * one of the next year. The 3DXP flag is kept and the hotfix dropped. Example: V6R2016x gives
	 * V6R2017 even though no such constant exists, and the string always starts with "V6R".
	 */
	public static EnoviaServerVersion getNextVersion(EnoviaServerVersion v) {
		if (!v.isXVersion()) {
			return buildVersion(v.is3DXP(), v.getMajorVersion(), true, null, getVersionString(v.getMajorVersion(), true));
		} else {
			return buildVersion(v.is3DXP(), v.getMajorVersion() + 1, false, null, getVersionString(v.getMajorVersion() + 1, false));
		}
	}
	
	/**
	 * Lists every release from from to to, both included. Example: V6R2015 to V6R2016x gives
	 * V6R2015, V6R2015x, V6R2016, V6R2016x, and equal ends give a one-element list. A null to
	 * throws NullPointerException from compareTo.
	 */
	public static Collection<EnoviaServerVersion> getVersionRange(EnoviaServerVersion from, EnoviaServerVersion to) {
		if (from == null) {
			throw new IllegalStateException("You must specify at least a start range");
		} else if (!from.isBefore(to) && !from.isEqualTo(to)) {
			throw new IllegalStateException("From must be before or equal to to");
		} else {
			List<EnoviaServerVersion> versions = Lists.newArrayList();
			versions.add(from);
			EnoviaServerVersion v = getNextVersion(from);
			while (v.isBefore(to)) {
				versions.add(v);
				v = getNextVersion(v);
			}
			// The loop stops before to, so to is appended here as passed, keeping its own string
			// form and flags.
			if (!from.isEqualTo(to)) {
				versions.add(to);
			}
			return versions;
		}
	}

	public static String getVersionString(int version, boolean isX) {
		StringBuilder b = new StringBuilder("V6R").append(version);
		if (isX) {
			b.append("x");
		}
		return b.toString();
	}
	
	/**
	 * DELETE_LOG applies strictly after V6R2009, so from V6R2009x on; the other four features
	 * apply from V6R2013x inclusive. Example: V6R2013 gets only DELETE_LOG.
	 */
	public static EnumSet<EnoviaFeatures> getFeaturesOnVersion(EnoviaServerVersion level) {
		final EnumSet<EnoviaFeatures> features = EnumSet.noneOf(EnoviaFeatures.class);
		if (EnoviaVersions.V6R2009.isBefore(level)) {			
			features.add(EnoviaFeatures.DELETE_LOG);
		}
		if (EnoviaVersions.V6R2013x.isEqualTo(level) || EnoviaVersions.V6R2013x.isBefore(level)) {
			features.add(EnoviaFeatures.EVENT_MONITOR);
			features.add(EnoviaFeatures.PHYSICAL_ID);
			features.add(EnoviaFeatures.LOGICAL_ID);
			features.add(EnoviaFeatures.MAJOR_ID);
		}
		return features;
	}
	
	/**
	 * Only the first match is used. With no match the result has major 0 and no x, so it orders
	 * before every constant. Example: "V6R2014x.HF12" gives no 3DXP flag, major 2014, x, and
	 * hotfix "HF12".
	 */
	public static EnoviaServerVersion parseServerVersion(String s) {
		Matcher m = VERSION_CATCHER.matcher(s);
		boolean is3DXP = false;
		int major = 0;
		boolean isX = false;
		String hotFix = null;

		if (m.find()) {
			for(int i = 1; i <= m.groupCount(); i++) {
				final String current = m.group(i);
				switch (i) {
				case THREE_DXP_GROUP_INDEX:
					is3DXP = StringUtils.isNotEmpty(current);
					break;
				case VERSION_WITH_X_GROUP_INDEX:
					if (StringUtils.isEmpty(current)) {
						throw new IllegalArgumentException("No major version found in version string '" + s + "'");
					} else if (StringUtils.endsWith(current, "x") || StringUtils.endsWith(current, "X")) {
						isX = true;
						// Drops one trailing x before parsing the year.
						major = Integer.parseInt(StringUtils.substring(current, 0, current.length() - 1));
					} else {
						major = Integer.parseInt(current);
					}
					break;
				case HOTFIX_GROUP_INDEX:
					if (StringUtils.isNotEmpty(current)) {
						hotFix = StringUtils.removeStart(current, ".");
					}
					break;
				}
			}
		}

		return buildVersion(is3DXP, major, isX, hotFix, s);
	}

	/**
	 * The first line prints false because the parsed 2017 x release compares equal to V6R2017x,
	 * not after it; the second prints 2019.
	 */
	public static void main(String[] args) throws Exception {
		EnoviaServerVersion myVersion = parseServerVersion("3DEXPERIENCE R2017x (local build) HotFi");
		EnoviaServerVersion h = EnoviaVersions.V6R2017x;
		System.out.println(myVersion.isAfter(h));
		
		EnoviaServerVersion myVersion2 = parseServerVersion("3DEXPERIENCE R2019x Beta 1832");
		System.out.println(myVersion2.getMajorVersion());
	}
}
