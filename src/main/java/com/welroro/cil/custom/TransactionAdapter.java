/*
 * Provides empty implementations of the transaction listener callbacks. A listener such as
 * ContractNewTransactionAdapter can then override only the callbacks it needs and inherit the rest
 * as no-ops.
 */
package com.welroro.cil.custom;

import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.cil.core.ITransactionListener;

/**
 * Default implementation of the ITransactionListener interface.
 */
public class TransactionAdapter implements ITransactionListener {

    public static final String WHAT_ID = "@(#)lhsj_main/bscs/cms/src/jcil/java/com/welroro/cil/custom/TransactionAdapter.java, , 4.31.37, 4.31.37, @@4.31.37, 17-Jun-2021";

    public TransactionAdapter() {
        super();
    }

    /* (non-Javadoc)
    * @see com.welroro.cil.core.ITransactionListener#afterCommit()
    */
    @Override
    public void afterCommit() throws ComponentException {

    }

    /* (non-Javadoc)
    * @see com.welroro.cil.core.ITransactionListener#afterCommit(java.lang.String)
    */
    @Override
    public void afterCommit(String pSoi) throws ComponentException {

    }

    /* (non-Javadoc)
    * @see com.welroro.cil.core.ITransactionListener#beforeValidate(java.lang.String)
    */
    @Override
    public void beforeValidate(String pSoi) throws ComponentException {
    }

    /* (non-Javadoc)
    * @see com.welroro.cil.core.ITransactionListener#afterRollback()
    */
    @Override
    public void afterRollback() throws ComponentException {
    }

    /**
     * Like the other callbacks, this does nothing and throws nothing.
     * ContractNewTransactionAdapter overrides neither this method nor afterCommit with an SOI
     * argument.
     */
    @Override
    public void beforeCommit() throws ComponentException {
        
    }


}
