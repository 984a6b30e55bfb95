/*
 * Holds one event's name, start, end, description and id, all as strings with no parsing or
 * checking, behind plain getters and setters.
 */
package com.welrovan.os10.model;

public class EventModel {
	/**
	 * Fields are package-private, so code in this package can read or change them without the
	 * setters.
	 */
	String nameOfEvent;
	String startDatesEvent;
	String endDatesEvent;
	String descriptionsEvent;
	String idEvent;

	public EventModel(String nameOfEvent, String startDatesEvent, String endDatesEvent, String descriptionsEvent,
			String idEvent) {
		// Calls Object's constructor, which does nothing beyond the field assignments below.
		super();
		this.nameOfEvent = nameOfEvent;
		this.startDatesEvent = startDatesEvent;
		this.endDatesEvent = endDatesEvent;
		this.descriptionsEvent = descriptionsEvent;
		this.idEvent = idEvent;
	}

	/**
	 * Leaves every field null until the setters are called.
	 */
	public EventModel() {

	}

	public String getNameOfEvent() {
		return nameOfEvent;
	}

	public void setNameOfEvent(String nameOfEvent) {
		this.nameOfEvent = nameOfEvent;
	}

	public String getStartDatesEvent() {
		return startDatesEvent;
	}

	public void setStartDatesEvent(String startDatesEvent) {
		this.startDatesEvent = startDatesEvent;
	}

	public String getEndDatesEvent() {
		return endDatesEvent;
	}

	public void setEndDatesEvent(String endDatesEvent) {
		this.endDatesEvent = endDatesEvent;
	}

	public String getDescriptionsEvent() {
		return descriptionsEvent;
	}

	public void setDescriptionsEvent(String descriptionsEvent) {
		this.descriptionsEvent = descriptionsEvent;
	}

	public String getIdEvent() {
		return idEvent;
	}

	public void setIdEvent(String idEvent) {
		this.idEvent = idEvent;
	}

}
