package com.welroro.cil.core;

import com.welroro.ccb.func.ect.ComponentException;

/**
 * Transaction listener interface.
 */
public interface ITransactionListener {
    public static final String WHAT_ID =
            "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/core/ITransactionListener.java,"
                    + " , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    /**
     * Callback method to be called before commit
     * 
     * @throws ComponentException when {@link ITransactionListener} object fails;
     */
    public void beforeCommit() throws ComponentException;

    /**
     * Callback method to be called before validate
     * 
     * @param pSOIName for which beforeValidate has been called
     * 
     * @throws ComponentException when {@link ITransactionListener} object fails;
     */
    void beforeValidate(String pSOIName) throws ComponentException;

    /**
     * Callback method to be called after commit
     * 
     * @throws ComponentException when {@link ITransactionListener} object fails;
     */
    public void afterCommit() throws ComponentException;

    /**
     * Callback method to be called after commit for a single SOI
     * 
     * @param pSOIName for which afterCommit has been called
     * 
     * @throws ComponentException when {@link ITransactionListener} object fails;
     */
    void afterCommit(String pSOIName) throws ComponentException;

    /**
     * Callback method to be called after rollback
     * 
     * @throws ComponentException when {@link ITransactionListener} object fails;
     */
    public void afterRollback() throws ComponentException;
}
