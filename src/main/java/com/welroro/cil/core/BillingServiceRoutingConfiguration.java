/*
 * Holds the configured billing routing target and turns it into an SOI name from Initializer. Only
 * "billsrv" and "cms" are accepted, and the setter rejects any other value. getBillingServiceSOI
 * first checks the factory context map for a "BILLSERV_ROUTING" entry, which overrides the
 * configured value for that context. An unknown override is logged and ignored, so the configured
 * routing is used.
 */
package com.welroro.cil.core;

import com.welroro.ccb.func.config.annotation.Mandatory;
import com.welroro.ccb.sfw.application.ServiceContext;

import java.util.Map;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Value object to keep the configuration value for the billing service routing.
 * 
 */
@Component
public class BillingServiceRoutingConfiguration {
    /** logger instance */
    private static final Logger LOGGER = Logger.getLogger("SystemLog");
    
    private static final String BILLING_SERVICE_ROUTING = "BILLSERV_ROUTING";
    private static final String BILLSRV = "billsrv";
    private static final String CMS = "cms";
    
    /**
     * Null until the setter runs; if read before that with no override,
     * determineBillingServiceSOI(null) yields CMS_SOI.
     */
    private String _billingServiceRouting; 
    
    @Mandatory
    public void setBillingServiceRouting(String pBillingServiceRouting){
        // The check is exact and case-sensitive: "BILLSRV", "" and null are all rejected.
        if (!isValidBillingServiceRouting(pBillingServiceRouting)) {
            throw new IllegalArgumentException("Unsupported billing service routing " + pBillingServiceRouting);
        }
        _billingServiceRouting = pBillingServiceRouting;
    }
    
    public String getBillingServiceSOI() {
        // The override is cast to String, so a non-String value under that key throws
        // ClassCastException.
        Map<Object, Object> contextAttributes = ServiceContext.getFactoryContext().getMap();
        String changedBillingServiceRouting =
                (String) contextAttributes.get(BILLING_SERVICE_ROUTING);

        if (changedBillingServiceRouting != null) {
            if (isValidBillingServiceRouting(changedBillingServiceRouting)) {
                return determineBillingServiceSOI(changedBillingServiceRouting);
            } else {
                LOGGER.warning("Unknown billing service routing target " + changedBillingServiceRouting
                        + " configured on SESSION.CHANGE - using default routing to " 
                        + _billingServiceRouting + " configured in MPSCFTAB");
            }
        }
        return determineBillingServiceSOI(_billingServiceRouting);
    }
    
    private boolean isValidBillingServiceRouting(String pBillingServiceRouting){
        return BILLSRV.equals(pBillingServiceRouting) || CMS.equals(pBillingServiceRouting);
    }
    
    private String determineBillingServiceSOI(String pBillingServiceRouting){
        // Only "billsrv" maps to BILLING_SERVER_SOI; every other input, including null, yields
        // CMS_SOI.
        return BILLSRV.equals(pBillingServiceRouting) ? Initializer.BILLING_SERVER_SOI : Initializer.CMS_SOI;
    }
}
