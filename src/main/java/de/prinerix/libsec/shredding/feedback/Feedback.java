/*
 * Shared progress record between a shredding worker thread and its caller; counters are atomic,
 * and shredLog is assigned before done becomes true.
 */
package de.prinerix.libsec.shredding.feedback;

import de.prinerix.libsec.shredding.log.ShredLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Feedback {
    public AtomicInteger round = new AtomicInteger(0);
    public AtomicLong bytesWritten = new AtomicLong(0L);
    public AtomicLong bytesTotal = new AtomicLong(0L);
    public AtomicBoolean done = new AtomicBoolean(false);

    public ShredLog shredLog;
}
