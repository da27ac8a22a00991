/*
 * Lists the states a track passes through; each constant's description string is the text written
 * into a TrackState.
 */
package com.valderix.tracking.services;

public enum TrackStatesType {
	START("START"),TRACKING("TRACKING"),ARRIVED("ARRVIED"),TIMEOUT("TIMEOUT"),NOTIFIED("NOTIFIED"),ERROR("ERROR"),
	GEOFENCE_REG_OK("GEOFENCE_REG_OK"),GEOFENCE_REG_FAILURE("GEOFENCE_REG_FAILURE");
	
	private String description;

	TrackStatesType(String description){
		this.description=description;
	}
	public String getDescription(){
		return description;
	}
	
}
