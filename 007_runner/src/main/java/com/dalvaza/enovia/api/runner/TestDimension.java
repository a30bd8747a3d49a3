package com.dalvaza.enovia.api.runner;

/**
 * Java application example
 */
public class TestDimension {

    /**
     * Empty entry point: running it does nothing and exits at once.
     */
    public static void main(String[] args) {
    }
}
