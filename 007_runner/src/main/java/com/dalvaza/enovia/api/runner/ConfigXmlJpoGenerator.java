/*
 * Reads an XML config named by the first argument and gathers, across all its indexed vaults,
 * include lists per type and field selects per type into two insertion-ordered maps. getJavaCode
 * renders both as the Java source of a static block. That source is printed to standard output and
 * put in place of the ${CONFIG} marker of a template resource, and the result is written to the
 * file named by the second argument.
 */
package com.dalvaza.enovia.api.runner;

import com.dalvaza.enovia.api.legacy.config.BoType;
import com.dalvaza.enovia.api.legacy.config.BoTypeFields;
import com.dalvaza.enovia.api.legacy.config.ConfigXmlBinding;
import com.dalvaza.enovia.api.legacy.config.Field;
import com.dalvaza.enovia.api.legacy.config.IndexedVault;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigXmlJpoGenerator {

	/**
	 * Characters that getVarName strips from map keys before turning them into variable names.
	 */
	private static final char[] CHARS_2_REMOVE = new char[] { ';', ':', '=', '(', ')', '[', ']', '{', '}' };

	public static void main(String args[]) throws Exception {
		// Exactly two arguments are required; any other count prints the usage line and exits with
		// -1.
		if (args.length != 2) {
			System.err.println("Usage ConfigXmlJpoGenerator <PATH_TO_CONFIG_XML> <OUTPUT_JPO>");
			System.exit(-1);
		}

		File inputConfig = new File(args[0]);
		ConfigXmlBinding binding = JAXBUtils.unmarshal(ConfigXmlBinding.class, inputConfig);

		Map<String, Iterable<String>> typeIncludes = Maps.newLinkedHashMap();
		Map<String, Iterable<String>> fieldSelects = Maps.newLinkedHashMap();

		for (IndexedVault indexedVault : binding.getIndexedVaults()) {
			// Type includes
			for (BoType boType : indexedVault.getBoTypes()) {
				// The includes attribute is a comma-separated list, and StringUtils.split treats
				// adjacent commas as one, so " a, b,,c" yields "A", "B" and "C" after trimming and
				// upper-casing, kept under the type name as written.
				for (String iT : StringUtils.split(boType.getIncludes(), ",")) {
					MapHelper.appendIterable(typeIncludes, boType.getName(), StringUtils.upperCase(StringUtils.trim(iT)));
				}
			}

			for (BoTypeFields boTypeField : indexedVault.getBoTypeFields()) {
				for (Field field : boTypeField.getFields()) {
					// Here the key is the trimmed, upper-cased type name and the values are the
					// field selects left as written, the reverse of the include lists above.
					MapHelper.appendIterable(fieldSelects, StringUtils.upperCase(StringUtils.trim(boTypeField.getName())),
							field.getSelect());
				}
			}
		}

		String javaCode = getJavaCode(typeIncludes, fieldSelects);
		System.out.print("JAVA_CODE=\"" + javaCode + "\"\n");

		// The template is looked up relative to this class's package, and the stream is closed
		// whatever toString does.
		InputStream is = ConfigXmlJpoGenerator.class.getResourceAsStream("ConfigXMLJpo.java.tpl");
		String result;
		try {
			result = IOUtils.toString(is);
		} finally {
			IOUtils.closeQuietly(is);
		}

		File output = new File(args[1]);
		OutputStream os = new FileOutputStream(output);
		try {
			os.write(StringUtils.replace(result, "${CONFIG}", javaCode).getBytes());
		} finally {
			os.close();
		}
	}

	/**
	 * Declares one List<String> per key and fills it with add calls. It then registers each list
	 * in INCLUDES for the field selects and in TYPES_TO_INDEX for the type includes. Every string
	 * written into the source is Java-escaped, so quotes and backslashes in config values stay
	 * literal.
	 */
	private static String getJavaCode(Map<String, Iterable<String>> typeIncludes,
			Map<String, Iterable<String>> fieldSelects) {
		StringBuilder javaCode = new StringBuilder();
		javaCode.append("static {\n");

		Map<String, String> varNames;
		varNames = Maps.newLinkedHashMap();

		for (String key : fieldSelects.keySet()) {
			String varName = getVarName(key) + "Selects";
			// A name already given to an earlier key gets the current entry count appended: keys
			// "PART A" and "PARTA" both give partaSelects, so the second becomes partaSelects1.
			if (varNames.containsValue(varName)) {
				varName += varNames.size();
			}
			javaCode.append("\n\t\tList<String> ").append(varName).append(" = new ArrayList<String>();\n");
			for (String v : fieldSelects.get(key)) {
				javaCode.append("\t\t").append(varName).append(".add(\"").append(StringEscapeUtils.escapeJava(v)).append("\");\n");
			}

			varNames.put(key, varName);
		}

		for (String key : varNames.keySet()) {
			javaCode.append("\n\t\tINCLUDES.put(\"").append(StringEscapeUtils.escapeJava(key)).append("\", ").append(varNames.get(key)).append(");");
		}
		javaCode.append("\n");

		// Cleared so that include names are checked only against each other; the Selects and
		// Includes suffixes keep the two groups apart.
		varNames.clear();
		for (String key : typeIncludes.keySet()) {
			String varName = getVarName(key) + "Includes";
			if (varNames.containsValue(varName)) {
				varName += varNames.size();
			}
			javaCode.append("\n\t\tList<String> ").append(varName).append(" = new ArrayList<String>();\n");
			for (String v : typeIncludes.get(key)) {
				javaCode.append("\t\t").append(varName).append(".add(\"").append(StringEscapeUtils.escapeJava(v)).append("\");\n");
			}

			varNames.put(key, varName);
		}

		for (String key : varNames.keySet()) {
			javaCode.append("\n\t\tTYPES_TO_INDEX.put(\"").append(StringEscapeUtils.escapeJava(key)).append("\", ").append(varNames.get(key))
					.append(");");
		}

		javaCode.append("\n\t}\n");
		return javaCode.toString();
	}

	/**
	 * Whitespace is removed, then the text is lower-cased and Java-escaped, then ; : = ( ) [ ] { }
	 * are dropped. For example, "Part (A)" becomes "part(a)" and then "parta". Keys that differ
	 * only in these respects give the same name. Any other character that cannot appear in a Java
	 * name becomes '_'.
	 */
	private static final String getVarName(String n) {
		String escaped = StringEscapeUtils.escapeJava(StringUtils.lowerCase(StringUtils
				.deleteWhitespace(n)));
		for (char c : CHARS_2_REMOVE) {
			escaped = StringUtils.remove(escaped, c);
		}
		StringBuilder sb = new StringBuilder();
		for (char c : escaped.toCharArray()) {
			sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		return sb.toString();
	}
}
