/*
 * Serializable form made of titled sections; getFields flattens each section's fields into one
 * list in section order and needs sections to be non-null.
 */
package com.valroto.cdic.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Form implements Serializable {

    public int id;

    public String title;

    public List<Section> sections;

    public List<FormField> getFields() {
        List<FormField> fields = new ArrayList<>();
        for(Section section : sections) {
            fields.addAll(section.fields);
        }
        return fields;
    }

}
