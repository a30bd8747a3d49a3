/*
 * Declares an entry point whose main method does nothing.
 */
package com.dalvaza.enovia.api.runner;

public class FetchTest {

	public static void main(String args[]) {
	}

}
