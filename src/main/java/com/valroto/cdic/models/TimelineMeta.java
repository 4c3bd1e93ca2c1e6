/*
 * Single key/value pair attached to a Timeline entry as metadata.
 */
package com.valroto.cdic.models;

public class TimelineMeta {
	public String key;
	public String value;
}
