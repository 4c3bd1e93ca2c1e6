/*
 * Wraps a URL and names it after its last slash-separated segment, so "docs/a.pdf" gives "a.pdf".
 */
package com.valroto.cdic.models;

public class Attachment {

    public String url;

    public String name;

    public Attachment(String url) {
        this.url = url;
        String[] urlBits = this.url.split("/");
        this.name = urlBits[urlBits.length - 1];
    }

}
