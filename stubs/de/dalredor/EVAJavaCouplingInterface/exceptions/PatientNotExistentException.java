/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): thrown when a patient number has no data on the stand-in server.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

/**
 * There is no patient with the requested number.
 */
public class PatientNotExistentException extends Exception {

    private static final long serialVersionUID = 1L;

    public PatientNotExistentException(final String message) {
        super(message);
    }
}
