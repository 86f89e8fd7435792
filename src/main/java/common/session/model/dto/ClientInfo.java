/*
 * Describes one client session as returned in the result list of createSession. A successful login
 * lists its own entry with self true, while a login refused for the limit lists the client already
 * online with self false.
 */
package common.session.model.dto;

/**
 * 在线终端信息
 */
public class ClientInfo {

    /**
     * 在线时长（秒）
     */
    private Long duration;
    private String subAccountName;
    private String did;
    private String clientSession;
    private String clientIp;
    /**
     * 是否本人会话
     */
    private Boolean self;
    private Integer accountType;
    private Long accountId;

    /**
     * Every field is a wrapper or a String, so an unset one is null, and unboxing a null from
     * getDuration() or getSelf() throws NullPointerException.
     */
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getSubAccountName() {
        return subAccountName;
    }

    public void setSubAccountName(String subAccountName) {
        this.subAccountName = subAccountName;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getClientSession() {
        return clientSession;
    }

    public void setClientSession(String clientSession) {
        this.clientSession = clientSession;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public Boolean getSelf() {
        return self;
    }

    public void setSelf(Boolean self) {
        this.self = self;
    }

    public Integer getAccountType() {
        return accountType;
    }

    public void setAccountType(Integer accountType) {
        this.accountType = accountType;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
