/*
 * Stand-in for the framework's remote interface of a service object.
 */
package com.welroro.ccb.soi;

import com.welroro.ccb.soi.types.LocaleI;
import com.welroro.ccb.soi.types.NvElementI;

public interface ServiceObjectI extends org.omg.CORBA.Object {

    NvElementI[] executeI(String pCommand, NvElementI[] pArguments)
            throws SystemExceptionI, SecurityExceptionI, ComponentExceptionI, UnknownCommandExceptionI;

    NvElementI[] executeLocaleI(LocaleI pLocale, String pCommand, NvElementI[] pArguments)
            throws SystemExceptionI, SecurityExceptionI, ComponentExceptionI, UnknownCommandExceptionI;
}
