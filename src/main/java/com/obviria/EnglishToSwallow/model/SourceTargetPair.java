/*
 * Plain holder of two public string fields, with no behavior.
 */
package com.obviria.EnglishToSwallow.model;

public class SourceTargetPair {
    public String source;
    public String target;
}
