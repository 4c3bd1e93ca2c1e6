/*
 * Plain holder for one statistic: a numeric y value, a name and a color.
 */
package com.valroto.cdic.models;

public class StatItem {
    public float y;
    public String name, color;
}
