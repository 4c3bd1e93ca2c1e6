/*
 * Village record whose getAddress joins village, parish, subcounty, county and district with
 * commas.
 */
package com.valroto.cdic.models;

public class Village extends BaseModel {
    public String village, parish, subcounty, county, district;

    public String getAddress() {
        return village + ", " + parish + ", " + subcounty + ", " + county + ", " + district;
    }
}
