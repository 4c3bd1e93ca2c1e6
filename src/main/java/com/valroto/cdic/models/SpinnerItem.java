package com.valroto.cdic.models;

/**
 * An Option shown in a form's Spinner: the adapter shows the name, the submission reads the
 * Option back.
 */
public class SpinnerItem {

    private String name;

    private Option item;

    public SpinnerItem(String name, Option item) {
        this.name = name;
        this.item = item;
    }

    public Option getItem() {
        return item;
    }

    @Override
    public String toString() {
        return name;
    }
}
