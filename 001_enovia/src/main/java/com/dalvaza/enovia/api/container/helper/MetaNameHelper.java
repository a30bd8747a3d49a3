/*
 * Turns a name into a lower-case form with spaces and selected punctuation replaced by
 * underscores, using a replacement table filled once at class load.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class MetaNameHelper {
	
	private static Collection<Pair<String,String>> REPLACEMENTS = Lists.newArrayList();
	
	static {
		REPLACEMENTS.add(Pair.of(" ", "_"));
		REPLACEMENTS.add(Pair.of("-", "_"));
		REPLACEMENTS.add(Pair.of("+", "_"));
		REPLACEMENTS.add(Pair.of("&", "_"));
		REPLACEMENTS.add(Pair.of("$", "_"));
		REPLACEMENTS.add(Pair.of("@", "_"));
		REPLACEMENTS.add(Pair.of("#", "_"));
		REPLACEMENTS.add(Pair.of("%", "_"));
		REPLACEMENTS.add(Pair.of(",", "_"));
		REPLACEMENTS.add(Pair.of(";", "_"));
		REPLACEMENTS.add(Pair.of(":", "_"));
	}
	
    public static final String toMetaName(final String name) {
    	// Null or empty input comes back unchanged instead of being processed.
    	if(StringUtils.isEmpty(name)) {
    		return name;
    	}
    	String metaName = StringUtils.lowerCase(name);
    	// Each pair is applied in list order; for example "Part No-1" lowercases to "part no-1"
    	// and then becomes "part_no_1".
    	for(Pair<String,String> rpl : REPLACEMENTS) {
    		metaName = StringUtils.replace(metaName, rpl.getValue0(), rpl.getValue1());
    	}
    	return metaName;
    }

}
