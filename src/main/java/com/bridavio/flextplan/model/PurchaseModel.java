/*
 * Mutable holder with public String fields and no logic; every value, including purchaseTime and
 * the prices, is kept as text.
 */
package com.bridavio.flextplan.model;

/**
 * One row of the history table: a plan bought by number for purchaseNumber.
 */
public class PurchaseModel {
    public String planId;
    public String number;
    public String purchaseNumber;
    public String purchaseTime;
    public String priceWithSdVat;
    public String discount;
}
