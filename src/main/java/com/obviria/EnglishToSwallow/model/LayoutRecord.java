/*
 * Plain holder of five public ints and three public strings, no behavior.
 */
package com.obviria.EnglishToSwallow.model;

public class LayoutRecord {
    public int startWord;
    public int endWord;
    public String enName;
    public String faName;
    public int id;
    public String label;
    public int country;
    public int city;
}
