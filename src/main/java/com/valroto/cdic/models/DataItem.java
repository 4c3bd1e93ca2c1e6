/*
 * Contract for lookup records that give a numeric id and a display name.
 */
package com.valroto.cdic.models;

public interface DataItem {

    long getItemId();

    String getName();

}
