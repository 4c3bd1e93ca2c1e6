/*
 * Holds a single integer count, built through an empty constructor.
 */
package com.valroto.cdic.models;

public class DataCount {

    public int count;

    public DataCount() {

    }

}
