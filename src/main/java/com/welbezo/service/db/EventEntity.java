/*
 * Plain holder for one row of the Events table, as EventsDb.getAllEvents builds it: the row id,
 * the event time, the trigger id, the event (coupon action) id and the content (coupon) id.
 */
package com.welbezo.service.db;

import java.util.Date;

public class EventEntity {
	private long dbid;
	private Date date;
	private int triggerid;
	private int event;
	private int contentid;	
	
	/**
	 * The row id comes first in the parameters, unlike the field order.
	 */
	public EventEntity(long dbid, Date date, int triggerid, int event, int contentid){
		this.date = date;
		this.triggerid = triggerid;
		this.event = event;
		this.contentid = contentid;		
		this.dbid = dbid;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getTriggerid() {
		return triggerid;
	}

	public void setTriggerid(int triggerid) {
		this.triggerid = triggerid;
	}

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public int getContentid() {
		return contentid;
	}

	public void setContentid(int contentid) {
		this.contentid = contentid;
	}

	public long getDbid() {
		return dbid;
	}

	public void setDbid(int dbid) {
		this.dbid = dbid;
	}
	
}
