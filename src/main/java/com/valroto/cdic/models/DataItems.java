/*
 * SugarRecord bundling lists of six lookup types, from diagnoses to tribes, built through an empty
 * constructor.
 */
package com.valroto.cdic.models;

import com.orm.SugarRecord;

import java.util.List;

public class DataItems extends SugarRecord {

    public List<Diagnosis> diagnoses;

    public List<Education> educations;

    public List<Region> regions;

    public List<Housing> housings;

    public List<Smoking> smokings;

    public List<Tribe> tribes;

    public DataItems() {

    }

}
