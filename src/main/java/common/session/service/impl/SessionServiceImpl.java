/*
 * Tracks which clients are logged in to an account and caps how many may be online at once.
 * accountType 0 uses the device table and any other value uses the account table, with one row per
 * account and client fingerprint. createSession counts the account's non-offline rows and either
 * rejects the login or reuses or creates the client's row as online. Status 2 is online and 0 is
 * offline; status 1 also counts as not offline when common.session.inactive.limit is nonzero. When
 * common.session.status.cache.enable is 1, checkSession reads through an in-memory cache that each
 * write invalidates for its key.
 */
package common.session.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import common.base.tools.JSON.JSONTools;
import common.base.tools.encrypt.MD5Tools;
import common.config.tools.config.ConfigTools3;
import common.session.model.dao.SessionBaseDao;
import common.session.model.ddo.LoginSession;
import common.session.model.ddo.LoginSessionAccount;
import common.session.model.ddo.LoginSessionDevice;
import common.session.model.dto.ClientInfo;
import common.session.service.SessionService;
import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在线帐号控制
 * 1、每个帐号同时在线客户端端数有限制
 * 2、每个客户端标识在同一个帐号下同时只能在线一个
 * 3、每个客户端标识的离线时需要保存
 * 4、其它约定：以上限制数据统计时，仅统计非离线状态的客户端（正好是数据库查询时排除已离线的客户端）
 */
@Service("sessionService")
@Transactional(value = "cscTransactionManager")
public class SessionServiceImpl implements SessionService {
    private static final Logger logger = LoggerFactory.getLogger(SessionServiceImpl.class);
    /**
     * Every lookup and store goes through this DAO, and a null from getData is treated as no
     * matching row.
     */
    @Autowired
    private SessionBaseDao sessionBaseDao;
    /**
     * 会话状态临时缓存：用于频繁检测帐号（对应客户端）是否在线时，减轻数据库压力
     */
    private LoadingCache<String, Integer> sessionStatusCache;

    /**
     * Built lazily under synchronization so that concurrent first callers share one cache. Maximum
     * size (default 10000) and expire-after-write seconds (default 10) are read only here, so an
     * existing cache ignores later changes to them.
     */
    private synchronized LoadingCache<String, Integer> getSessionStatusCache() {
        if (sessionStatusCache == null) {
            // maximumSize evicts entries beyond the limit, and entries expire a fixed time after
            // they are loaded, not after they are read.
            sessionStatusCache = CacheBuilder.newBuilder()
                    .maximumSize(ConfigTools3.getLong("common.session.status.cache.size", 10000L))
                    .expireAfterWrite(ConfigTools3.getLong("common.session.status.cache.expire", 10L), TimeUnit.SECONDS)
                    .build(new CacheLoader<String, Integer>() {
                        @Override
                        public Integer load(String key) throws Exception {
                            // Keys have the form accountType_accountId_clientSession, as the write
                            // methods and checkSession build them; 1_42_abc loads from the account
                            // table with accountId 42 and clientSession abc.
                            String[] k = key.split("_");
                            Class<? extends LoginSession> realClass =
                                    Integer.parseInt(k[0]) == 0 ? LoginSessionDevice.class : LoginSessionAccount.class;
                            LoginSession loginSession = sessionBaseDao.getData(false, realClass,
                                    ImmutableMap.of("accountId", Long.valueOf(k[1]), "clientSession", k[2]));
                            // A missing row is cached as 0, meaning offline, because a Guava
                            // CacheLoader may not return null.
                            if (loginSession == null) {
                                return 0;
                            }
                            // The stored status is returned as is, so cached values use the same
                            // codes as the database.
                            return loginSession.getStatus();
                        }
                    });
        }
        return sessionStatusCache;
    }

    /**
     * 尝试登录（建立会话）：如果当前客户端已在线，重新刷新上线时间并直接返回
     * 1、accountType（帐号类型：0：设备；1：帐号）、accountId（帐号ID）、limit（最大同时在线端数）、extParam（did等）
     * 2、当前帐号有无达到在线客户端数限制
     * 3、是否存在当前客户端session（离线的会话也需要保存）：复用session
     * 4、将当前客户端设置为在线
     * 如果对应的session不存在，则创建及保存
     */
    @Override
    @Transactional(value = "cscTransactionManager")
    public WebApiResponse<List<ClientInfo>> createSession(Integer accountType, Long accountId, Integer limit,
                                                          String subAccountName, Boolean returnClientInfo, Map extParam) {
        // Every exit sets retCode 1000. errCode 0 is success, 1 is a missing parameter or an
        // exception, and 2 is a full account.
        WebApiResponse webApiResponse = new WebApiResponse();
        String args = String.format(" accountType=%s,accountId=%s,limit=%s,subAccountName=%s,returnClientInfo=%s",
                accountType, accountId, limit, subAccountName, returnClientInfo);
        try {
            args = args + ",extParam=" + extParam;
            logger.info("create session start: " + args);
            // Read before the null checks, so a null extParam throws here and the catch block
            // answers errCode 1.
            String did = (String) extParam.get("did");
            // accountType, accountId and limit are required; subAccountName and returnClientInfo
            // are not checked here.
            if (accountType == null || accountId == null || limit == null) {
                logger.info("create session: parameter error." + args);
                webApiResponse.setRetCode(1000);
                webApiResponse.setErrCode(1);
                webApiResponse.setMessage("parameter error");
                return webApiResponse;
            } else {
                String cpuId = (String) extParam.get("cpuId");
                String androidId = (String) extParam.get("androidId");
                String imeiId = (String) extParam.get("imeiId");
                String clientIp = (String) extParam.get("clientIp");
                logger.info("create session: check parameter ok." + args);

                // The fingerprint is an HMAC-MD5 over the four identifiers joined as text, and a
                // missing one contributes null, so did d1 alone hashes d1nullnullnull. Reusing
                // rows below depends on identical identifiers producing the same value.
                String clientSession = MD5Tools.hmacMd5(did + cpuId + androidId + imeiId);
                // On success this holds only the caller's row; on refusal it holds only the other
                // clients.
                List<ClientInfo> clientInfoList = new ArrayList<>();
                // accountType 0 picks the device table; any other value, such as 1, picks the
                // account table.
                Class<? extends LoginSession> realClass =
                        accountType == 0 ? LoginSessionDevice.class : LoginSessionAccount.class;
                // 是否选择考虑长时间不活动的session：有些客户端异常断网后没有通知或异常退出，这种情况把这些client的session是否需要变为离线
                // 0：直接查找在线；非0：查询非离线
                Object status = ConfigTools3.getInt("common.session.inactive.limit", 0) == 0 ?
                        2 : Lists.newArrayList(1, 2);
                // status is either the single value 2 or the list [1, 2]. Only online rows are
                // counted, or all non-offline rows when common.session.inactive.limit is nonzero,
                // and offline rows never count.
                List<LoginSession> onlineSessionList = sessionBaseDao.getListDataIn(false, realClass,
                        ImmutableMap.of("status", status, "accountId", accountId));
                // 检查是否同一客户端（设备）
                int otherClient = 0;
                // Holds the caller's existing non-offline row if one is found in the list.
                LoginSession loginSession = null;
                // otherClient starts at the number of counted rows and drops by one for each row
                // that belongs to this client, leaving only other clients; rows A, B, C with
                // caller A give 2.
                if (onlineSessionList != null && !onlineSessionList.isEmpty()) {
                    otherClient = onlineSessionList.size();
                    for (LoginSession session : onlineSessionList) {
                        if (session.getClientSession().equals(clientSession)) {
                            logger.info("create session: current client has online session." + args);
                            // If several rows match, the last one is kept for reuse while
                            // otherClient drops once for each match.
                            loginSession = session;
                            otherClient--;
                        }
                    }
                }
                logger.info("create session: count other online client." + args + ",otherClient=" + otherClient);
                // With limit 2 and rows A and B, caller A sees 1 and proceeds, while caller C sees
                // 2 and is refused. A limit of 0 refuses every login.
                if (otherClient >= limit) {
                    // 在线端数已达最大限制
                    webApiResponse.setRetCode(1000);
                    webApiResponse.setErrCode(2);
                    webApiResponse.setMessage("online client number limit");
                    // 根据需要返回其它所有非离线的session
                    if (returnClientInfo && onlineSessionList != null) {
                        for (LoginSession session : onlineSessionList) {
                            if (session.getClientSession().equals(clientSession)) {
                                continue;
                            }
                            ClientInfo c = new ClientInfo();
                            // Online time in whole seconds: a login 90500 ms ago gives 90.
                            c.setDuration((System.currentTimeMillis() - session.getLoginTime().getTime()) / 1000L);
                            c.setSubAccountName(session.getSubAccountName());
                            c.setDid(session.getDid());
                            c.setClientSession(session.getClientSession());
                            c.setClientIp(session.getClientIp());
                            // 他人会话标识为false
                            c.setSelf(session.getClientSession().equals(clientSession));
                            c.setAccountType(accountType);
                            c.setAccountId(accountId);
                            clientInfoList.add(c);
                        }
                    }
                    // The refusal carries the list, which is empty when returnClientInfo is false,
                    // and nothing is stored.
                    webApiResponse.setResult(clientInfoList);
                    logger.info("create session: beyond limit." + args);
                    // 超过限制数，直接返回
                    return webApiResponse;
                } else {
                    // Only non-offline rows were searched, so an offline row for this account and
                    // fingerprint is looked up and reused; repeated logins then update one row
                    // instead of adding another.
                    if (loginSession == null) {
                        // 没有当前同类型客户端的在线session：查找历史离线session进行重用
                        logger.info("create session: check if has a old offline session." + args);
                        loginSession = sessionBaseDao.getData(false, realClass,
                                ImmutableMap.of("accountId", accountId, "clientSession", clientSession));
                    }
                    Date now = new Date();
                    // Identifiers and createTime are written only on a new row; a reused row keeps
                    // its own.
                    if (loginSession == null) {
                        logger.info("create session: create a new session." + args);
                        // 新的session（不管在线与否都需要保存的）
                        loginSession = accountType == 0 ? new LoginSessionDevice() : new LoginSessionAccount();
                        loginSession.setAccountType(accountType);
                        loginSession.setAccountId(accountId);
                        loginSession.setClientSession(clientSession);
                        loginSession.setCreateTime(now);
                        loginSession.setDid(did);
                        loginSession.setCpuId(cpuId);
                        loginSession.setAndroidId(androidId);
                        loginSession.setImeiId(imeiId);
                    }
                    loginSession.setStatus(2); // 在线
                    // Login and modify times are reset on every successful login, so the returned
                    // duration counts from now and is about 0.
                    loginSession.setLoginTime(now);
                    loginSession.setLastModifyTime(now);
                    // A blank value leaves an earlier subAccountName or clientIp in place instead
                    // of clearing it.
                    if (StringUtils.isNotBlank(subAccountName)) {
                        loginSession.setSubAccountName(subAccountName);
                    }
                    if (StringUtils.isNotBlank(clientIp)) {
                        loginSession.setClientIp(clientIp);
                    }
                    // 保存当前session
                    sessionBaseDao.storeEntity(loginSession);
                    // 失效临时缓存
                    if (ConfigTools3.getInt("common.session.status.cache.enable", 0) == 1) {
                        // Invalidated after the store so that checkSession reloads the new status
                        // instead of serving a cached value until expiry. The key must match the
                        // format the loader splits.
                        String cacheKey = accountType + "_" + accountId + "_" + clientSession;
                        getSessionStatusCache().invalidate(cacheKey);
                    }
                }

                // 返回结果：将当前session返回
                logger.info("create session: prepare result." + args);
                webApiResponse.setRetCode(1000);
                webApiResponse.setErrCode(0);
                // The success result always holds exactly one entry, the caller's own row, whether
                // it was reused or created.
                ClientInfo c = new ClientInfo();
                c.setDuration((System.currentTimeMillis() - loginSession.getLoginTime().getTime()) / 1000L);
                c.setSubAccountName(loginSession.getSubAccountName());
                c.setDid(loginSession.getDid());
                c.setClientSession(loginSession.getClientSession());
                c.setClientIp(loginSession.getClientIp());
                c.setAccountType(accountType);
                c.setAccountId(accountId);
                // 本人会话
                c.setSelf(true);
                clientInfoList.add(c);
                webApiResponse.setResult(clientInfoList);
                logger.info("create session finish:" + args);
                return webApiResponse;
            }
        } catch (Exception e) {
            // Any exception is logged and becomes errCode 1 with the message other error instead
            // of propagating.
            logger.error("create session error:" + args, e);
            webApiResponse.setRetCode(1000);
            webApiResponse.setErrCode(1);
            webApiResponse.setMessage("other error");
            return webApiResponse;
        }
    }

    /**
     * 指定取消会话
     * 1.查找targetClientSession，如果不存在（或已为离线），退出
     * 2.将targetClientSession设置为离线（对应的数据库记录更新）
     * targetClientSession为空时，将帐号下所有在线会话设置为离线
     */
    @Override
    @Transactional(value = "cscTransactionManager")
    public WebApiBaseResponse offlineSession(Integer accountType, Long accountId,
                                             String targetClientSession, String selfClientSession, Map extParam) {
        WebApiBaseResponse webApiBaseResponse = new WebApiBaseResponse();
        String args = String.format(" accountType=%s,accountId=%s,targetClientSession=%s,selfClientSession=%s,extParam=%s",
                accountType, accountId, targetClientSession, selfClientSession, extParam);
        try {
            logger.info("offline session start: " + args);
            // Only accountType and accountId are required.
            if (accountType == null || accountId == null) {
                logger.info("offline session: parameter error." + args);
                webApiBaseResponse.setRetCode(1000);
                webApiBaseResponse.setErrCode(1);
                webApiBaseResponse.setMessage("parameter error");
                return webApiBaseResponse;
            } else {
                logger.info("offline session: check parameter ok." + args);
                Class<? extends LoginSession> realClass = accountType == 0 ? LoginSessionDevice.class : LoginSessionAccount.class;
                Date now = new Date();
                // 取消自身或他人
                if (StringUtils.isNotBlank(targetClientSession)) {
                    // 指定targetClientSession
                    LoginSession loginSession = sessionBaseDao.getData(false, realClass,
                            ImmutableMap.of("accountId", accountId, "clientSession", targetClientSession));
                    // A missing row, or one already at status 0, is left untouched and is still
                    // answered with errCode 0.
                    if (loginSession != null) {
                        if (loginSession.getStatus() != 0) {
                            loginSession.setStatus(0); // 离线
                            loginSession.setLastModifyTime(now);
                            sessionBaseDao.storeEntity(loginSession);
                            // 失效临时缓存
                            if (ConfigTools3.getInt("common.session.status.cache.enable", 0) == 1) {
                                // Invalidated only when a row actually changed.
                                String cacheKey = accountType + "_" + accountId + "_" + targetClientSession;
                                getSessionStatusCache().invalidate(cacheKey);
                            }
                            logger.info("offline session: disable the client session of the parameter targetClientSession." + args);
                        } else {
                            logger.info("offline session: the client session is offline of the parameter targetClientSession." + args);
                        }
                    } else {
                        logger.info("offline session: the client session of the parameter targetClientSession is not found." + args);
                    }
                } else {
                    // 将所有非离线的session标记为offline（inactive.limit非0时含不活动的session）
                    Object status = ConfigTools3.getInt("common.session.inactive.limit", 0) == 0 ?
                            2 : Lists.newArrayList(1, 2);
                    // Uses the same status filter as createSession. Matched rows are set to 0 in
                    // memory, written in one storeAll call, and then each row's cache key is
                    // invalidated.
                    List<LoginSession> loginSessionList = sessionBaseDao.getListDataIn(false, realClass,
                            ImmutableMap.of("status", status, "accountId", accountId));
                    if (loginSessionList != null && !loginSessionList.isEmpty()) {
                        for (LoginSession session : loginSessionList) {
                            session.setLastModifyTime(now);
                            session.setStatus(0);
                        }
                        sessionBaseDao.storeAll(loginSessionList);
                        // 失效临时缓存
                        if (ConfigTools3.getInt("common.session.status.cache.enable", 0) == 1) {
                            for (LoginSession session : loginSessionList) {
                                // Each key uses the row's own clientSession, matching what
                                // createSession stored.
                                String cacheKey = accountType + "_" + accountId + "_" + session.getClientSession();
                                getSessionStatusCache().invalidate(cacheKey);
                            }
                        }
                        logger.info("offline session: disable the client sessions of the parameter accountId." + args +
                                ",loginSessionList=" + JSONTools.toJson(loginSessionList));
                    } else {
                        logger.info("offline session: online client sessions of the parameter accountId are not found." + args);
                    }
                }
                logger.info("offline session finish:" + args);
                // Success is reported whether or not any row changed.
                webApiBaseResponse.setRetCode(1000);
                webApiBaseResponse.setErrCode(0);
                return webApiBaseResponse;
            }
        } catch (Exception e) {
            // Exceptions end here as errCode 1 rather than propagating.
            logger.error("offline session error:" + args, e);
            webApiBaseResponse.setRetCode(1000);
            webApiBaseResponse.setErrCode(1);
            webApiBaseResponse.setMessage("other error");
            return webApiBaseResponse;
        }
    }

    /**
     * 检测会话是否存在且是否在线
     * 1.查找clientSession，如果不存在或已为离线，返回离线
     * 2.clientSession为在线，返回在线
     */
    @Override
    public WebApiBaseResponse checkSession(Integer accountType, Long accountId, String clientSession, Map extParam) {
        WebApiBaseResponse webApiBaseResponse = new WebApiBaseResponse();
        String args = String.format(" accountType=%s,accountId=%s,clientSession=%s",
                accountType, accountId, clientSession);
        try {
            args = args + ",extParam=" + extParam;
            logger.debug("check session start: " + args);
            // clientSession must be non-blank here because one specific row is looked up. The
            // class-level @Transactional still applies to this method.
            if (StringUtils.isBlank(clientSession) || accountType == null || accountId == null) {
                logger.info("check session: parameter error." + args);
                webApiBaseResponse.setRetCode(1000);
                webApiBaseResponse.setErrCode(1);
                webApiBaseResponse.setMessage("parameter error");
                return webApiBaseResponse;
            } else {
                logger.debug("check session: check parameter ok." + args);
                // Starts at 0 so that a missing row reads as offline on the database path.
                Integer status = 0;
                // The cache is used only when common.session.status.cache.enable is exactly 1; any
                // other value reads the database directly.
                if (ConfigTools3.getInt("common.session.status.cache.enable", 0) == 1) {
                    String cacheKey = accountType + "_" + accountId + "_" + clientSession;
                    // A cached value may lag by up to the expire time for changes that did not
                    // invalidate this instance's cache. A loader failure is rethrown by get and
                    // lands in the catch block.
                    status = getSessionStatusCache().get(cacheKey);
                } else {
                    // On the database path, the table choice and lookup are the same as in the
                    // cache loader, but the result is not cached.
                    Class<? extends LoginSession> realClass = accountType == 0 ? LoginSessionDevice.class : LoginSessionAccount.class;
                    LoginSession loginSession = sessionBaseDao.getData(false, realClass,
                            ImmutableMap.of("accountId", accountId, "clientSession", clientSession));
                    if (loginSession != null) {
                        status = loginSession.getStatus();
                    }
                }
                Boolean isOnline;
                // 是否选择考虑长时间不活动的session：有些客户端异常断网后没有通知或异常退出，这种情况把这些client的session是否需要变为离线
                if (ConfigTools3.getInt("common.session.inactive.limit", 0) == 0) {
                    // 0：直接查找在线
                    isOnline = status == 2;
                } else {
                    // Status 1 is online only when common.session.inactive.limit is nonzero; 0 or
                    // a missing row is offline either way.
                    isOnline = (status == 2 || status == 1);
                }
                // An offline or unknown session answers errCode 2 with the message offline; an
                // online one answers errCode 0.
                if (!isOnline) {
                    logger.info("offline session: client session is not exists or offline." + args);
                    webApiBaseResponse.setRetCode(1000);
                    webApiBaseResponse.setErrCode(2);
                    webApiBaseResponse.setMessage("offline");
                    return webApiBaseResponse;
                }
                logger.debug("check session finish:" + args);
                webApiBaseResponse.setRetCode(1000);
                webApiBaseResponse.setErrCode(0);
                return webApiBaseResponse;
            }
        } catch (Exception e) {
            logger.error("check session error:" + args, e);
            webApiBaseResponse.setRetCode(1000);
            webApiBaseResponse.setErrCode(1);
            webApiBaseResponse.setMessage("other error");
            return webApiBaseResponse;
        }
    }

    /**
     * 为clientSession设置subAccountName
     * 1.查找targetClientSession，如果不存在，退出
     * 2.将targetClientSession设置新的subAccountName
     */
    @Override
    public WebApiBaseResponse updateSubAccountName(Integer accountType, Long accountId,
                                                   String targetClientSession, String subAccountName) {
        WebApiBaseResponse webApiBaseResponse = new WebApiBaseResponse();
        String args = String.format(" accountType=%s,accountId=%s,targetClientSession=%s,subAccountName=%s",
                accountType, accountId, targetClientSession, subAccountName);
        try {
            logger.info("update subAccountName start: " + args);
            // Both the target and the new name must be non-blank, whereas createSession ignores a
            // blank name.
            if (accountType == null || accountId == null || StringUtils.isBlank(targetClientSession) ||
                    StringUtils.isBlank(subAccountName)) {
                logger.info("update subAccountName: parameter error." + args);
                webApiBaseResponse.setRetCode(1000);
                webApiBaseResponse.setErrCode(1);
                webApiBaseResponse.setMessage("parameter error");
                return webApiBaseResponse;
            } else {
                logger.info("update subAccountName: check parameter ok." + args);
                // The lookup uses only account and fingerprint, so an offline row can be renamed
                // as well.
                Class<? extends LoginSession> realClass = accountType == 0 ? LoginSessionDevice.class : LoginSessionAccount.class;
                Date now = new Date();
                LoginSession loginSession = sessionBaseDao.getData(false, realClass,
                        ImmutableMap.of("accountId", accountId, "clientSession", targetClientSession));
                // A missing row is not an error, and the method still answers errCode 0.
                if (loginSession != null) {
                    // Only the name and modify time change; status is left as it is.
                    loginSession.setSubAccountName(subAccountName);
                    loginSession.setLastModifyTime(now);
                    sessionBaseDao.storeEntity(loginSession);
                    // 失效临时缓存
                    if (ConfigTools3.getInt("common.session.status.cache.enable", 0) == 1) {
                        // Same key format the loader expects.
                        String cacheKey = accountType + "_" + accountId + "_" + targetClientSession;
                        getSessionStatusCache().invalidate(cacheKey);
                    }
                    logger.info("update subAccountName: update subAccountName ok" + args);
                } else {
                    logger.info("update subAccountName: the client session of the parameter targetClientSession is not found." + args);
                }
                logger.info("update subAccountName finish:" + args);
                webApiBaseResponse.setRetCode(1000);
                webApiBaseResponse.setErrCode(0);
                return webApiBaseResponse;
            }
        } catch (Exception e) {
            // Exceptions are logged and answered as errCode 1.
            logger.error("update subAccountName error:" + args, e);
            webApiBaseResponse.setRetCode(1000);
            webApiBaseResponse.setErrCode(1);
            webApiBaseResponse.setMessage("other error");
            return webApiBaseResponse;
        }
    }
}
