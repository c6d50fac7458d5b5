/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): the receiver of messages the server sends to a client.
 */
package de.dalredor.EVAJavaCouplingInterface;

/**
 * Receives messages from the EVA server, e.g. the update messages that clients send each other with
 * {@link EVAConnector#sendCommandToListener(String, String)}.
 */
public interface EVADirectListener {

    /** A message to show to the user. */
    void showMessage(String message);

    /** The server is shutting down. */
    void informAboutShutdown();

    /** A command for the client, e.g. "EVACLIENT WZ UPDATE 3 20261210". */
    void sendCommand(String command);
}
