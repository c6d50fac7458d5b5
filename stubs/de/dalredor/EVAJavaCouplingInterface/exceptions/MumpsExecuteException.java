/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): thrown when the stand-in server cannot run a MUMPS command or reference.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

/**
 * The server could not execute a MUMPS command: syntax error, undefined node, unknown function.
 */
public class MumpsExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public MumpsExecuteException(final String message) {
        super(message);
    }
}
