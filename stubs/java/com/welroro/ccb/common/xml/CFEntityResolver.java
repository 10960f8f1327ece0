/*
 * Stand-in for the framework's entity resolver: a DTD is read from the classpath by its file
 * name, whatever directory its system id names.
 */
package com.welroro.ccb.common.xml;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CFEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String pPublicId, String pSystemId) {
        if (pSystemId == null) {
            return null;
        }
        InputStream lStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(pSystemId.substring(pSystemId.lastIndexOf('/') + 1));
        if (lStream == null) {
            return null;
        }
        InputSource lSource = new InputSource(lStream);
        lSource.setSystemId(pSystemId);
        return lSource;
    }
}
