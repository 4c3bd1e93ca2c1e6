/*
 * Serializable form section grouping fields; minAge and maxAge default to -1 and 999 when the JSON
 * omits them.
 */
package com.valroto.cdic.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Section implements Serializable {
    public String title;
    public List<FormField> fields;

    @SerializedName("min_age") public int minAge = -1;
    @SerializedName("max_age") public int maxAge = 999;
}
