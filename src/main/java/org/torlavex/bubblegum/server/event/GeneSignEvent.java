package org.torlavex.bubblegum.server.event;

/**
 * Event sent by a running analysis to the listeners registered on the GeneSignEventHandler. The
 * destination is the object the event concerns (an analysis or an analysis set); listeners compare
 * it by identity. Type 0 carries a progress value from 0 to 100.
 */
public class GeneSignEvent {

	private Object destination;
	private int type;
	private Object message;
	private int value;

	public GeneSignEvent(Object destination, int type, Object message, int value) {
		this.destination = destination;
		this.type = type;
		this.message = message;
		this.value = value;
	}

	public Object getDestination() {
		return destination;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
