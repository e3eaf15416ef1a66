/*
 * Immutable serializable record of the proximity seen at a moment; TimingsMetrics keeps these in a
 * list per beacon to measure dwell time.
 */
package com.welbezo.model.analytics;

import java.io.Serializable;
import java.util.Date;

public class Timing implements Serializable {

    private static final long serialVersionUID = 43L;

    private int proximity;
    private Date date;

    public Timing(int proximity, Date date) {
        this.proximity = proximity;
        this.date = date;
    }

    public int getProximity() {
        return proximity;
    }

    public Date getDate() {
        return date;
    }

}
