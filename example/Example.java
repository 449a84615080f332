/*
 * Command-line driver for the library with three modes chosen by the first argument. "crypt
 * TEXT..." fills a Secrets object, then encrypts, decrypts and clears it, printing the fields
 * after each step. "shred FILE [per-round]" starts a shred, polls its Feedback counters every 200
 * ms until the done flag is set, then prints the ShredLog. "free-space" prints the log that
 * shredFreeSpace returns. Any other arguments print the usage line and exit with status 2.
 */
import de.prinerix.libsec.annotations.NoCrypt;
import de.prinerix.libsec.crypto.CryptoFields;
import de.prinerix.libsec.shredding.PeterGutmann;
import de.prinerix.libsec.shredding.feedback.Feedback;
import de.prinerix.libsec.shredding.log.ShredLog;
import de.prinerix.libsec.shredding.log.ShredRound;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Plays a caller of the library: encrypts a CryptoFields subclass of its own, shreds a file or
 * the free space of the working directory's volume.
 */
public class Example {

    /**
     * A caller's CryptoFields subclass holding the given texts.
     */
    static class Secrets extends CryptoFields {
        /**
         * One field of each kind the demo shows going through encrypt and decrypt: a String, a
         * char array, a String array and a String-to-String map.
         */
        String text;
        char[] chars;
        String[] texts;
        HashMap<String, String> map = new HashMap<>();
        @NoCrypt
        String label = "not encrypted";
        /**
         * A primitive, so it is printed unchanged after encrypt and decrypt.
         */
        int count;

        /**
         * args must hold at least one element, since args[0] is read; main only calls this with
         * one or more texts.
         */
        Secrets(String[] args) {
            text = args[0];
            chars = args[0].toCharArray();
            texts = args.clone();
            // Keys are "text0", "text1", … in argument order.
            for (int i = 0; i < args.length; i++) map.put("text" + i, args[i]);
            count = args.length;
        }

        void print(String when) {
            // control characters of the ciphertext are shown as '?'
            System.out.println((when + ": text=" + text + " chars=" + (chars == null ? null : new String(chars))
                    + " texts=" + Arrays.toString(texts) + " map=" + map + " label=" + label + " count=" + count).replaceAll("\\p{Cc}", "?"));
        }
    }

    /**
     * Arguments are matched exactly and case-sensitively; "crypt" or "shred" with no further
     * argument falls through to the usage branch.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 1 && args[0].equals("crypt")) {
            // Drops the "crypt" word, so Secrets receives only the texts.
            Secrets secrets = new Secrets(Arrays.copyOfRange(args, 1, args.length));
            secrets.encrypt();
            secrets.print("encrypted");
            secrets.decrypt();
            secrets.print("decrypted");
            secrets.clear();
            secrets.print("cleared");
        } else if (args.length > 1 && args[0].equals("shred")) {
            // Per-round mode is on only when the third argument is exactly "per-round". shred
            // returns its Feedback at once, and the loop below waits on it.
            Feedback feedback = new PeterGutmann().shred(new File(args[1]), args.length > 2 && args[2].equals("per-round"));
            while (!feedback.done.get()) {
                System.out.println("round " + feedback.round.get() + ": " + feedback.bytesWritten.get() + " of " + feedback.bytesTotal.get() + " bytes");
                Thread.sleep(200);
            }
            print(feedback.shredLog);
        } else if (args.length == 1 && args[0].equals("free-space")) {
            // shredFreeSpace hands back the finished ShredLog directly, so no polling is needed
            // here.
            print(new PeterGutmann().shredFreeSpace());
        } else {
            System.err.println("usage: crypt TEXT... | shred FILE [per-round] | free-space");
            System.exit(2);
        }
    }

    /**
     * Rounds are printed 1-based in list order; a failed round prints its error's message instead
     * of "ok".
     */
    static void print(ShredLog log) {
        System.out.println(log.getAlgorithm() + ": " + log.getBytesWritten() + " bytes written");
        for (int i = 0; i < log.getRounds().size(); i++) {
            ShredRound round = log.getRounds().get(i);
            System.out.println("round " + (i + 1) + ": " + round.getType() + " " + Arrays.toString(round.getBytes())
                    + (round.isSuccessfully() ? " ok" : " failed: " + round.getError().getMessage()));
        }
    }
}
