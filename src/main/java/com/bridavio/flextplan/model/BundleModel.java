/*
 * Holds every plan column as a String, matching the keys the plan refresh writes, with
 * price_with_sd_vat held as priceWithSdVat.
 */
package com.bridavio.flextplan.model;

/**
 * One row of the plan table.
 */
public class BundleModel {
    public String id;
    public String type;
    public String voice;
    public String data;
    public String sms;
    public String validity;
    public String priceWithSdVat;
    public String discount;
}
