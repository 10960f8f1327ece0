/*
 * Stand-in for the framework's authentication request of a login by a map of login
 * information (USERNAME, PASSWORD and login options); the map is the credential.
 */
package com.welroro.ccb.common.soi.security.authentication;

import com.welroro.ccb.common.soi.SVLObject;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class MapAuthenticationToken extends AbstractAuthenticationToken {

    private final SVLObject _loginInfo;

    public MapAuthenticationToken(SVLObject pLoginInfo) {
        super(null);
        _loginInfo = pLoginInfo;
    }

    @Override
    public Object getCredentials() {
        return _loginInfo;
    }

    @Override
    public Object getPrincipal() {
        return _loginInfo.getStringValue("USERNAME");
    }
}
