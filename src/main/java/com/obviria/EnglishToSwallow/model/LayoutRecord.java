package com.obviria.EnglishToSwallow.model;

/**
 * Plain data holder with public mutable fields and no behavior of its own.
 */
public class LayoutRecord {
    public int fromPosition;
    public int toPosition;
    public String text;
    public String hint;
    public int priority;
    public String label;
    public int style;
    public int weight;
}
