/*
 * Stand-in for the framework's service object interface of one SOI version.
 */
package com.welroro.ccb.common.soi;

import java.util.Locale;

public interface ServiceAccessor {

    SVLObject execute(String pCommand, SVLObject pArguments);

    SVLObject execute(Locale pLocale, String pCommand, SVLObject pArguments);

    void commit();

    void rollback();

    void validate();

    void dispose();

    String getSOIName();

    String getSOIVersion();

    String[] getCommands();

    ParameterList getInArgumentList(String pCommand) throws ParameterListException;

    ParameterList getOutArgumentList(String pCommand) throws ParameterListException;

    org.omg.CORBA.Object getCorbaObject();
}
