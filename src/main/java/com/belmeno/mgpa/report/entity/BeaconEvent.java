package com.belmeno.mgpa.report.entity;

/**
 * The events mgpa reports, each with the name it is reported under.
 */
public enum BeaconEvent {
    VMP_WM_REPORT("vmp_wm_report");

    private final String name;

    BeaconEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
