/*
 * Holds the role id and name that /order, /role and the cached order send; both start as "", so
 * unset fields post empty.
 */
package com.torrora.android.sdk.bean;

/**
 * The player's role in the game.
 */
public class QGRoleInfo {
    private String roleId = "";
    private String roleName = "";

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
