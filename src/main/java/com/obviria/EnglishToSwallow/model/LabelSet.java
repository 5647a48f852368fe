/*
 * Plain holder of five public text fields, with no behavior.
 */
package com.obviria.EnglishToSwallow.model;

public class LabelSet {
    public String firstText;
    public String secondText;
    public String thirdText;
    public String fourthText;
    public String fifthText;
}
