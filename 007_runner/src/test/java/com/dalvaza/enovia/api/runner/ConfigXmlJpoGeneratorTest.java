/*
 * Writes a small config.xml, runs the generator's main with input and output paths, checks lines
 * of the generated Java source, and finally compiles that source to show it is valid Java.
 */
package com.dalvaza.enovia.api.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigXmlJpoGeneratorTest {

	@Test
	void writesCompilableJpoFromConfigXml(@TempDir Path dir) throws Exception {
		Path config = dir.resolve("config.xml");
		// The includes value has a leading space and lower case, and the field set is named
		// Part_Fields: the asserts expect names trimmed and upper-cased (PART_FIELDS, DOC) and a
		// lower-case variable prefix.
		Files.writeString(config, "<config><indexed-vault>"
				+ "<bo-type name=\"Part\" includes=\" part_fields,doc\"/>"
				+ "<bo-type-fields name=\"Part_Fields\"><field select=\"attribute[Weight]\" type=\"DOUBLE\"/>"
				+ "<field select=\"description\" type=\"STRING\"/></bo-type-fields>"
				+ "</indexed-vault></config>");
		Path jpo = dir.resolve("ConfigXMLJpo.java");

		ConfigXmlJpoGenerator.main(new String[] { config.toString(), jpo.toString() });

		String code = Files.readString(jpo);
		assertTrue(code.contains("part_fieldsSelects.add(\"attribute[Weight]\");"), code);
		assertTrue(code.contains("part_fieldsSelects.add(\"description\");"), code);
		assertTrue(code.contains("INCLUDES.put(\"PART_FIELDS\", part_fieldsSelects);"), code);
		// DOC has no field set yet still appears, right after PART_FIELDS, one tab-indented line
		// each, in the includes order.
		assertTrue(code.contains("partIncludes.add(\"PART_FIELDS\");\n\t\tpartIncludes.add(\"DOC\");"), code);
		assertTrue(code.contains("TYPES_TO_INDEX.put(\"Part\", partIncludes);"), code);
		// Null arguments make the compiler use the standard streams; a result of 0 means
		// compilation succeeded, with classes written into the temp folder.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), jpo.toString()));
	}
}
