/*
 * Plain holder with public fields and no behaviour, one field for each listed web service field.
 */
package com.obviria.EnglishToSwallow.model;

/**
 * One supporter as the web service lists it (TITLE, DESCRIPTION, ADDRESS, EMAIL, TELEPHONE, KEY).
 */
public class ContentPage {
    public String title;
    public String description;
    public String address;
    public String email;
    public String telephone;
    public String key;
}
