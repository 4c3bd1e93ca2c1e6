/*
 * Serializable id and name pair; select fields compare numeric stored answers to id.
 */
package com.valroto.cdic.models;

import java.io.Serializable;

public class Option implements Serializable {

    public int id;

    public String name;

    public Option() {

    }

}
