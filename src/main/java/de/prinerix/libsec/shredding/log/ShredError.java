/*
 * Snapshot of an exception for a round's log: its message, the time this object was created, and
 * the top frame of its stack trace.
 */
package de.prinerix.libsec.shredding.log;

public class ShredError {
    private final String message;
    private final long time;
    private final StackTraceElement cause;

    public ShredError(Exception e){
        this.message = e.getMessage();

        this.time = System.currentTimeMillis();

        this.cause = e.getStackTrace()[0];
    }

    public long getTime() {
        return time;
    }

    public StackTraceElement getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }
}
