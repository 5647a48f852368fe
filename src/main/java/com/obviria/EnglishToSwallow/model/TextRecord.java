/*
 * Plain holder of four public ints and three public strings, no behavior.
 */
package com.obviria.EnglishToSwallow.model;

public class TextRecord {
    public int code;
    public String name;
    public String enName;
    public int size;
    public int level;
    public int count;
    public String faName;
}
