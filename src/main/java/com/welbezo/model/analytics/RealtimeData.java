/*
 * Pairs an identifier with one realtime timing sample.
 */
package com.welbezo.model.analytics;

public class RealtimeData {

    public String id;
    public RealtimeTiming timings;

}
