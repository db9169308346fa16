/*
 * Holds one role's data as submitted by the game. roleParams in WebAPI reads every getter and
 * sends each value under the same field name. Unset strings stay null and are left out of the
 * request, while unset numbers go out as 0.
 */
package com.norretia.juhesdk.middle.data;

/**
 * 游戏角色数据，由游戏提交，转给聚合服务器和渠道
 */
public class GameData {
    private String roleId;
    private String roleName;
    private int roleLevel;
    /**
     * A long, sent as a number; nothing here fixes its unit, so the game and server must agree on
     * it.
     */
    private long roleCreateTime;
    private String serverId;
    private String serverName;
    private int battlePoint;
    /**
     * Defaults to 0 like the other int fields.
     */
    private int vipLevel;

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

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getBattlePoint() {
        return battlePoint;
    }

    public void setBattlePoint(int battlePoint) {
        this.battlePoint = battlePoint;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }
}
