/*
 * Plain data holder: three public mutable fields, no behavior or validation.
 */
package com.obviria.EnglishToSwallow.model;

public class CodeRecord {

    public int index;
    public String title;
    public String packageName;
}
