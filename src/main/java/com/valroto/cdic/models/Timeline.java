/*
 * One timeline event with label, date, color, clinic, timestamp and key/value meta entries.
 */
package com.valroto.cdic.models;

import java.util.List;

public class Timeline {
	public List<TimelineMeta> meta;

	public String type;
	public String label;
	public String date;
	public String color;
	public String clinic;
	public long timestamp;
}
