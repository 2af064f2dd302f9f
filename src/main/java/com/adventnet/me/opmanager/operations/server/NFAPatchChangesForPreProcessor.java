package com.adventnet.me.opmanager.operations.server;

/**
 * <p>NFAPatchChangesForPreProcessor class is supposed to handle the post and
 * pre patch changes specific to each patch.  <Br>
 * <b>Note:</b></p>
 *
 * <ul>
 * <li> Ensure that the <b><code>installed_build</code></b> is taken care properly
 * </li>
 * <li> Implement the required revert methods specific to each patch which is
 * compulsory</li>
 * </ul>
 *
 */
public class NFAPatchChangesForPreProcessor {

    /**
     * Single shared instance, built lazily by getInstance. All apply and revert methods of this
     * class have empty bodies, so calling any of them has no effect.
     */
    private static NFAPatchChangesForPreProcessor nfaPatchChangesForPreProcessor = null;

    /**---------- To get the NFAPatchChangesForPreProcessor instance ----------------**/
    public static NFAPatchChangesForPreProcessor getInstance() {

        // After the first creation, callers return here without taking the class lock.
        if (nfaPatchChangesForPreProcessor != null) {
            return nfaPatchChangesForPreProcessor;
        }
        synchronized (NFAPatchChangesForPreProcessor.class) {
            // Checked again inside the lock because another thread may have created the instance
            // between the unlocked check and acquiring the lock.
            if (nfaPatchChangesForPreProcessor == null) {
                nfaPatchChangesForPreProcessor = new NFAPatchChangesForPreProcessor();
            }
        }
        return nfaPatchChangesForPreProcessor;
    }

    /** <p>Indicates the NFAPatchChangesForPreProcessor class constructor.</p>*/
    private NFAPatchChangesForPreProcessor() {
    }

    /** <p>Indicates the pre changes while applying
     * NFA patch changes in Pre Processor for build number <b>123000</b></p>.
     */
    public void applyPreChangesFor123000() {
    }

    /** <p>Indicates the pre changes while applying
     * NFA patch changes in Pre Processor for build number <b>123001</b></p>.
     */
    public void applyPreChangesFor123001() {
    }

    /**<p>Indicates the post changes while applying
     * NFA patch changes in Pre Processor for build number <b>123000</b></p>.
     *
     */
    public void applyPostChangesFor123000() {
    }

    /**<p>Indicates the post changes while applying
     * NFA patch changes in Pre Processor for build number <b>123001</b></p>.
     *
     */
    public void applyPostChangesFor123001() {

    }

    /**<p>Indicates the pre changes while reverting
     * NFA patch changes in Pre Processor for build number <b>123001</b></p>.
     *
     */
    public void revertPreChangesFor123001() {

    }

    /**<p>Indicates the pre changes while reverting
     * NFA patch changes in Pre Processor for build number <b>123000</b></p>.
     *
     */
    public void revertPreChangesFor123000() {

    }

    /**<p>Indicates the post changes while reverting
     * NFA patch changes in Pre Processor for build number <b>123001</b></p>.
     *
     */
    public void revertPostChangesFor123001() {
    }

    /**<p>Indicates the post changes while reverting
     * NFA patch changes in Pre Processor for build number <b>123000</b></p>.
     *
     */
    public void revertPostChangesFor123000() {
    }
}
