/*
 * Declares the columns that entity subclasses inherit for one logged-in client of an account; it
 * has no table of its own. Because @Id sits on a field, JPA reads and writes the fields directly,
 * so the accessors serve only other code. The id has no accessor, so only Hibernate fills it.
 * Fields without @Column, status and did, map to columns of the same name; the tests write status
 * values 1 and 2 straight into login_session_account.
 */
package common.session.model.ddo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 在线会话（设备/帐号共用字段）
 * status：0：离线；1：不活动；2：在线
 */
@MappedSuperclass
public abstract class LoginSession {

    /**
     * With IDENTITY the database assigns the key, so Hibernate runs the insert as soon as a new
     * instance is saved in order to learn it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "account_type")
    private Integer accountType;
    @Column(name = "account_id")
    private Long accountId;
    @Column(name = "client_session")
    private String clientSession;
    /**
     * Kept as an Integer, so a row whose status column is NULL reads as null rather than 0.
     */
    private Integer status;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "login_time")
    private Date loginTime;
    @Column(name = "last_modify_time")
    private Date lastModifyTime;
    private String did;
    @Column(name = "cpu_id")
    private String cpuId;
    @Column(name = "android_id")
    private String androidId;
    @Column(name = "imei_id")
    private String imeiId;
    @Column(name = "sub_account_name")
    private String subAccountName;
    @Column(name = "client_ip")
    private String clientIp;

    /**
     * Plain accessors; under field access Hibernate does not call them.
     */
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

    public String getClientSession() {
        return clientSession;
    }

    public void setClientSession(String clientSession) {
        this.clientSession = clientSession;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getCpuId() {
        return cpuId;
    }

    public void setCpuId(String cpuId) {
        this.cpuId = cpuId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getImeiId() {
        return imeiId;
    }

    public void setImeiId(String imeiId) {
        this.imeiId = imeiId;
    }

    public String getSubAccountName() {
        return subAccountName;
    }

    public void setSubAccountName(String subAccountName) {
        this.subAccountName = subAccountName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }
}
