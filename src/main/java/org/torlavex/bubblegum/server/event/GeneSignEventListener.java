package org.torlavex.bubblegum.server.event;

/**
 * Receives the events propagated by the GeneSignEventHandler once registered on it.
 */
public interface GeneSignEventListener {

	public void receiveEvent(GeneSignEvent event);
}
