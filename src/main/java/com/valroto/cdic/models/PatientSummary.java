/*
 * One health-summary entry from a patient's JSON, mapping its name to display text and its status
 * to an icon.
 */
package com.valroto.cdic.models;

import com.valroto.cdic.R;

public class PatientSummary {
    public String name, status;

    public String getName() {
        if (name.equalsIgnoreCase("Missed Clinic Visit")) {
            return "Adherence to Clinic Appointments";
        }

        return name;
    }

    public int getIcon() {
        // Only "success" and "warning" get green or amber; every other status falls back to red,
        // and a null status throws.
        switch(status) {
            case "success": return R.drawable.ic_status_circle_green;
            case "warning": return R.drawable.ic_status_amber;
            default: return R.drawable.ic_status_circle_red;
        }
    }
}
