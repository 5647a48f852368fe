/*
 * Plain holder with public fields and no behaviour; the fields follow the listed column order, one
 * field per column.
 */
package com.obviria.EnglishToSwallow.model;

/**
 * One row of the MSG table (ID, SEE, TITLE, DESCRIPTION, ADDRESS, TELEPHONE, WEBSITE, LINK,
 * EMAIL, INSTAGRAM, TELEGRAM).
 */
public class Message {
    public int id;
    public int seen;
    public String title;
    public String text;
    public String address;
    public String tel;
    public String web;
    public String link;
    public String email;
    public String instagram;
    public String telegram;
}
