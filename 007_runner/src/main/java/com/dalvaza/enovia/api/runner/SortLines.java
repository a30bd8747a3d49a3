/*
 * Reads a text file, drops empty lines, sorts the rest and writes them to a sibling file named
 * base + "-sorted." + extension, e.g. deps.txt becomes deps-sorted.txt.
 */
package com.dalvaza.enovia.api.runner;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

public class SortLines {
	public static void main(String[] args) throws Exception {
		File src = new File("/data/homes/jdoe/EV6/sxi-deps.txt");
		LineIterator it = new LineIterator(new InputStreamReader(new FileInputStream(src)));
		List<String> lines = Lists.newArrayList();
		while(it.hasNext()) {
			String next = it.next();
			// Only zero-length lines are dropped; lines of spaces are kept.
			if (StringUtils.isNotEmpty(next)) {
				lines.add(next);
			}
		}
		it.close();
		
		File dst = new File(src.getParentFile(), FilenameUtils.getBaseName(src.getName()) + "-sorted." + FilenameUtils.getExtension(src.getName()));
		
		FileOutputStream os = new FileOutputStream(dst);
		// Natural String order compares UTF-16 code units, so upper case sorts before lower case,
		// and duplicates stay.
		for(String text : Ordering.natural().sortedCopy(lines)) {
			os.write(new String(text + "\n").getBytes());
		}
		os.close();
	}
}
