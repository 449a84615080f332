/*
 * Common contract for shredding algorithms; prepareShredLog gives each subclass a fresh ShredLog
 * already named with its getAlgorithm value.
 */
package de.prinerix.libsec.shredding;

import de.prinerix.libsec.shredding.feedback.Feedback;
import de.prinerix.libsec.shredding.log.ShredLog;

import java.io.File;

public abstract class Shredder {
    public abstract String getAlgorithm();

    public abstract Feedback shred(File file);

    public abstract Feedback shred(File file, boolean perRound);

    public abstract ShredLog shredFreeSpace();

    protected ShredLog prepareShredLog(){
        ShredLog shredLog = new ShredLog();
        shredLog.setAlgorithm(getAlgorithm());
        return shredLog;
    }
}
