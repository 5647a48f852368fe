/*
 * Plain holder of one public int and two public strings, no behavior.
 */
package com.obviria.EnglishToSwallow.model;

public class SequenceRecord {

    public int sequence;
    public String word;
    public String meaning;
}
