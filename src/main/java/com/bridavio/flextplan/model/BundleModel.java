package com.bridavio.flextplan.model;

/**
 * One row of the plan table.
 */
public class BundleModel {
    public String a; // id
    public String b; // type
    public String c; // voice
    public String d; // data
    public String e; // sms
    public String f; // validity
    public String g; // price_with_sd_vat
    public String h; // discount
}
