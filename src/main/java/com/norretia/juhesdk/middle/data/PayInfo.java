/*
 * Holds the game's payment parameters. createOrder in WebAPI sends each getter's value under the
 * same field name and adds the platform order id, app id, pay type and token itself. amount is
 * kept as text, so the game's own format is sent and signed unchanged, e.g. "6.00" stays "6.00".
 * WebAPI.pay, by contrast, turns its double into the String.valueOf form.
 */
package com.norretia.juhesdk.middle.data;

/**
 * 游戏的支付参数，金额为字符串
 */
public class PayInfo {
    private String cpOrderId;
    /**
     * No check is made that the text is a number; whatever is set goes to the server as it is.
     */
    private String amount;
    private String productId;
    private String productName;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * An int, so an unset level goes out as 0, unlike the string fields, which are dropped when
     * null.
     */
    private int roleLevel;
    private String extraParam;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }
}
