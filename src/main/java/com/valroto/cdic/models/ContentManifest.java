/*
 * Plain holder of one integer count per content kind, from forms through products.
 */
package com.valroto.cdic.models;

public class ContentManifest {

    public int forms;

    public int stocks;

    public int a1cs;

    public int notifications;

    public int visits;

    public int admissions;

    public int examinations;

    public int patients;

    public int products;

}
