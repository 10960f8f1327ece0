package com.welroro.cil.core;

import com.welroro.ccb.func.ect.ComponentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handles a commit order. A commit order defines which SOI is committed first and which last.
 */
public class CommitPolicy {

    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/CommitPolicy.java,"
            + " , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /** The first commit SOI or null if not specified */
    private String _firstCommit;

    /** The last commit SOI or null if not specified */
    private String _lastCommit = Initializer.INTEGRATION_SOI;

    /**
     * Uses the first and last commit SOI to build up the commit order
     *
     * @param pSois set of SOI names, which should be committed; first and last commit SOIs are removed from it
     */
    protected List<String> getCommitOrder(Set<String> pSois) {
        // The passed set is changed: the first and last commit SOIs are removed from it. Both are
        // placed even when absent from the set. Example: first A, last I, set {B} gives [A, B, I].
        // Middle entries follow the set's iteration order.
        ArrayList<String> lCommitOrder = new ArrayList<String>(pSois.size());

        if (getFirstCommit() != null) {
            lCommitOrder.add(getFirstCommit());
            pSois.remove(getFirstCommit());
        }

        if (getLastCommit() != null) {
            pSois.remove(getLastCommit());
        }


        lCommitOrder.addAll(pSois);

        if (getLastCommit() != null) {
            lCommitOrder.add(getLastCommit());
        }

        return lCommitOrder;
    }



    /**
     * The first commit SOI or null if not specified. When null is returned, there is no preferred
     * first commit SOI.
     *
     * @return String containing the name of a SOI or null
     */
    public String getFirstCommit() {
        return _firstCommit;
    }

    /**
     * The first commit SOI or null if not specified. This is to eliminate ordering, provide null as
     * parameter for the SOI
     *
     * @param pFirstCommit String, the name of a SOI or null
     * @throws ComponentException if trying to set to a different first commit SOI
     */
    public void setFirstCommit(String pFirstCommit) throws ComponentException {
        // Once set, the first commit may only be set again to the same name. Passing null then
        // throws too, so only reset() clears it.
        if (_firstCommit != null && !_firstCommit.equals(pFirstCommit)) {
            throw new ComponentException("CIL.CommitOrderViolation", new Object[] {
                _firstCommit, pFirstCommit});
        }

        _firstCommit = pFirstCommit;
    }

    /**
     * The last commit SOI or null if not specified. When null is returned, there is no preferred
     * last commit SOI.
     *
     * @return String containing the name of a SOI or null
     */
    public String getLastCommit() {
        return _lastCommit;
    }

    /**
     * The last commit SOI or null if not specified. This is to eliminate ordering, provide null as
     * parameter for the SOI
     *
     * @param pLastCommit String, the name of a SOI or null
     */
    public void setLastCommit(String pLastCommit) {
        // Unlike the first commit, this can be overwritten or cleared at any time.
        _lastCommit = pLastCommit;
    }

    /**
     * Resets the commit order to its initial state
     */
    protected void reset() {
        // Restores the defaults: no first commit, and the integration SOI committed last.
        _firstCommit = null;
        _lastCommit = Initializer.INTEGRATION_SOI;
    }
}
