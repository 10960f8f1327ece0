/*
 * Stand-in for the framework's access to the server's Spring context; a bean of the host's
 * Spring XML.
 */
package com.welroro.ccb.func.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextHolder implements ApplicationContextAware {

    private static ApplicationContext _applicationContext;

    public static ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext) {
        _applicationContext = pApplicationContext;
    }
}
