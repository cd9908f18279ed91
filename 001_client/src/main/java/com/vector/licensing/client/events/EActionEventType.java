package com.vector.licensing.client.events;

/**
 * Stage in a request's lifecycle that an event reports.
 */
public enum EActionEventType {
	REQUEST, // When a request gets submitted
	START, // When the request starts executing
	END, // When the request has finished executing
	ERROR // When an error occurred during the execution of the request
}
