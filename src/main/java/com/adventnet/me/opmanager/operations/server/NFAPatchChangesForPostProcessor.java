package com.adventnet.me.opmanager.operations.server;

/**
 * <p>NFAPatchChangesForPostProcessor class is supposed to handle the post and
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

public class NFAPatchChangesForPostProcessor {

    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * class. Every apply and revert method below has an empty body, so calling any of them changes
     * nothing.
     */
    private static NFAPatchChangesForPostProcessor nfaPatchChangesForPostProcessor = null;

    /**---------- To get the NFAPatchChangesForPostProcessor instance ----------------**/
    public static NFAPatchChangesForPostProcessor getInstance() {

        // Once the instance exists, callers return here without taking the class lock.
        if (nfaPatchChangesForPostProcessor != null) {
            return nfaPatchChangesForPostProcessor;
        }
        synchronized (NFAPatchChangesForPostProcessor.class) {
            // Checked again under the lock because another thread may have created the instance
            // after the unlocked check above. Without this, two instances could be built.
            if (nfaPatchChangesForPostProcessor == null) {
                nfaPatchChangesForPostProcessor = new NFAPatchChangesForPostProcessor();
            }
        }
        return nfaPatchChangesForPostProcessor;
    }

    /** <p>Indicates the NFAPatchChangesForPostProcessor class constructor.</p>*/

    private NFAPatchChangesForPostProcessor(){

    }


    /** <p>Indicates the pre changes while applying
     * NFA patch changes in Post Processor for build number <b>123000</b></p>.
     */

    public void applyPreChangesFor123000() {


    }


    /** <p>Indicates the pre changes while applying
     * NFA patch changes in Post Processor for build number <b>123001</b></p>.
     */

    public void applyPreChangesFor123001() {


    }



    /**<p>Indicates the post changes while applying
     * NFA patch changes in Post Processor for build number <b>123000</b></p>.
     *
     */

    public void applyPostChangesFor123000() {

    }



    /**<p>Indicates the post changes while applying
     * NFA patch changes in Post Processor for build number <b>123001</b></p>.
     *
     */

    public void applyPostChangesFor123001() {


    }



    /**<p>Indicates the pre changes while reverting
     * NFA patch changes in Post Processor for build number <b>123001</b></p>.
     *
     */

    public void revertPreChangesFor123001() {
        //Make it as empty method if there is nothing required for reverting.
    }


    /**<p>Indicates the pre changes while reverting
     * NFA patch changes in Post Processor for build number <b>123000</b></p>.
     *
     */

    public void revertPreChangesFor123000() {

    }


    /**<p>Indicates the post changes while reverting
     * NFA patch changes in Post Processor for build number <b>123001</b></p>.
     *
     */

    public void revertPostChangesFor123001() {

    }


    /**<p>Indicates the post changes while reverting
     * NFA patch changes in Post Processor for build number <b>123000</b></p>.
     *
     */

    public void revertPostChangesFor123000() {

    }



}
