/*
 * Stand-in for the framework's sign-in and permission service. Users, passwords and
 * permissions stand in the registry:
 *   /Security/Users/NAME  entries Password and Permissions (comma separated)
 */
package com.welroro.ccb.common.security;

import com.welroro.ccb.common.soi.SecurityException;
import com.welroro.ccb.func.reg.Registry;
import com.welroro.ccb.func.reg.RegistryEntry;
import com.welroro.ccb.func.reg.RegistryNode;

import java.util.Arrays;

public class PermissionChecker {

    private static final PermissionChecker _instance = new PermissionChecker();

    private static final String USERS = "/Security/Users/";

    public static PermissionChecker getInstance() {
        return _instance;
    }

    public boolean hasPermission(String pPrincipalName, String pPermission) {
        RegistryEntry lPermissions = getUserEntry(pPrincipalName, "Permissions");
        return lPermissions != null && Arrays.asList(lPermissions.getValue().split(",")).contains(pPermission);
    }

    /**
     * @throws SecurityException FUNC_FRMWK_SRV.id0003 for an unknown user or a wrong password
     */
    public void authenticate(String pName, String pPassword) {
        RegistryEntry lPassword = getUserEntry(pName, "Password");
        if (lPassword == null || !lPassword.getValue().equals(pPassword)) {
            throw new SecurityException("FUNC_FRMWK_SRV.id0003", new Object[]{pName});
        }
    }

    private RegistryEntry getUserEntry(String pName, String pKey) {
        RegistryNode lUser = pName == null ? null : Registry.getInstance().getNode(USERS + pName);
        return lUser == null ? null : lUser.getEntry(pKey);
    }
}
