/*
 * Returns the Spring bean named sessionService, cast to SessionService.
 */
package common.session.service;

public class SessionServiceFactory {

    public static SessionService getSessionService() {
        return (SessionService) SpringUtil.getBean("sessionService");
    }
}
