package common.session.service;

import common.session.model.dto.ClientInfo;
import common.web.tools.http.model.response.WebApiBaseResponse;
import common.web.tools.http.model.response.WebApiResponse;

import java.util.List;
import java.util.Map;

public interface SessionService {

    /**
     * 创建或查询在线帐号信息
     *
     * @param accountType 帐号类型
     * @param accountId 帐号ID
     * @param limit 同时在线端数量
     * @param subAccountName 子帐号名称
     * @param returnClientInfo 是否需要返回终端信息
     * @param extParam 扩展参数（自定义）
     * @return 在线信息
     */
    WebApiResponse<List<ClientInfo>> createSession(Integer accountType, Long accountId, Integer limit,
                                                   String subAccountName, Boolean returnClientInfo, Map extParam);

    /**
     * 离线登录中帐号信息
     *
     * @param accountType 帐号类型
     * @param accountId 帐号ID
     * @param targetClientSession 需要离线的在线记录ID：为空时，帐号下所有在线记录都设置为离线
     * @param selfClientSession 当前登录客户端session
     * @param extParam 扩展参数（自定义）
     * @return 离线结果
     */
    WebApiBaseResponse offlineSession(Integer accountType, Long accountId, String targetClientSession,
                                      String selfClientSession, Map extParam);

    /**
     * 核对帐号是否在线
     *
     * @param accountType 帐号类型
     * @param accountId 帐号ID
     * @param clientSession 需要核对的在线记录ID
     * @param extParam 扩展参数（自定义）
     * @return 核对结果
     */
    WebApiBaseResponse checkSession(Integer accountType, Long accountId, String clientSession, Map extParam);

    /**
     * 修改子帐号名
     *
     * @param accountType 帐号类型
     * @param accountId 帐号ID
     * @param targetClientSession 需要修改的在线记录ID
     * @param subAccountName 新子帐号名
     * @return 修改结果
     */
    WebApiBaseResponse updateSubAccountName(Integer accountType, Long accountId,
                                            String targetClientSession, String subAccountName);

}
