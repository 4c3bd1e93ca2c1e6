/*
 * Groups StatItem lists by gender, by age and by status.
 */
package com.valroto.cdic.models;

import java.util.List;

public class DashStats {

    public List<StatItem> genders;

    public List<StatItem> ages;

    public List<StatItem> statuses;

}
