/*
 * Runs createSession, checkSession, offlineSession and updateSubAccountName end to end, checking
 * error codes, messages and the returned client lists. Each test takes a new account id from a
 * shared counter, so it works on an account no other test in the run touches. Behaviour switches
 * are JVM system properties set in a try and cleared in finally, so they cannot reach later tests.
 * The last two tests build, or fail to build, a context of their own; the others share the one
 * built before all of them.
 */
package common.session.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.session.model.dto.ClientInfo;
import common.web.tools.http.model.response.WebApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The jobs through the context as a host builds it, against the local MariaDB (db/setup.sql).
 */
class SessionServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static SessionService service;
    /**
     * Seeded with the clock in milliseconds so a later run starts above the ids used before. A run
     * at 1000 takes 1000 to 1006 for its seven tests, and a run started at 1007 or later cannot
     * reuse them.
     */
    private static long nextAccountId = System.currentTimeMillis();

    /**
     * Built once for the class; the service is taken from the factory only after the context
     * exists.
     */
    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext("common.session");
        service = SessionServiceFactory.getSessionService();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static WebApiResponse<List<ClientInfo>> login(int accountType, long accountId, Integer limit, String did) {
        // Always passes a null sub-account name and true, with the device id as the only extra
        // entry, under key did.
        return service.createSession(accountType, accountId, limit, null, true, Map.of("did", did));
    }

    private static ClientInfo single(WebApiResponse<List<ClientInfo>> response) {
        // Asserting exactly one entry also checks that, in these limit-1 cases, a refused login
        // returns just the client holding the limit.
        assertEquals(1, response.getResult().size());
        return response.getResult().get(0);
    }

    private static int check(int accountType, long accountId, String clientSession) {
        // Only the error code is kept; these tests read 0 as online, 1 as a parameter error and 2
        // as offline.
        return service.checkSession(accountType, accountId, clientSession, Map.of()).getErrCode();
    }

    private static void setStatus(long accountId, int status) {
        // Writes status straight to the table for every row of the account, bypassing the service
        // and anything it caches.
        new JdbcTemplate(context.getBean("cscDataSource", DataSource.class))
                .update("update login_session_account set status = ? where account_id = ?", status, accountId);
    }

    @Test
    void createSessionKeepsTheLimitAndReusesTheClientsRow() {
        long accountId = nextAccountId++;
        WebApiResponse<List<ClientInfo>> first = login(1, accountId, 1, "did-a");
        assertEquals(0, first.getErrCode());
        ClientInfo own = single(first);
        assertTrue(own.getSelf());
        assertEquals("did-a", own.getDid());

        // With limit 1 and did-a online, a login from did-b is refused with code 2, and the result
        // names did-a's session rather than a new one.
        WebApiResponse<List<ClientInfo>> second = login(1, accountId, 1, "did-b");
        assertEquals(2, second.getErrCode());
        assertEquals("online client number limit", second.getMessage());
        ClientInfo other = single(second);
        assertFalse(other.getSelf());
        assertEquals(own.getClientSession(), other.getClientSession());

        // the same client again is not counted against the limit
        assertEquals(own.getClientSession(), single(login(1, accountId, 1, "did-a")).getClientSession());
        // after going offline, its next login reuses the old row, with the name set on it
        service.updateSubAccountName(1, accountId, own.getClientSession(), "kept");
        service.offlineSession(1, accountId, own.getClientSession(), null, Map.of());
        assertEquals("kept", single(login(1, accountId, 1, "did-a")).getSubAccountName());

        // A null limit is a parameter error, even for a client that already has a session.
        WebApiResponse<List<ClientInfo>> noLimit = login(1, accountId, null, "did-a");
        assertEquals(1, noLimit.getErrCode());
        assertEquals("parameter error", noLimit.getMessage());
    }

    @Test
    void offlineSessionTakesTheTargetOrEveryOnlineSessionOffline() {
        long accountId = nextAccountId++;
        String a = single(login(0, accountId, 3, "did-a")).getClientSession();
        String b = single(login(0, accountId, 3, "did-b")).getClientSession();
        String c = single(login(0, accountId, 3, "did-c")).getClientSession();

        // Naming a target takes only that session offline; b stays online.
        assertEquals(0, service.offlineSession(0, accountId, a, null, Map.of()).getErrCode());
        assertEquals(2, check(0, accountId, a));
        assertEquals(0, check(0, accountId, b));

        // An empty target takes every remaining online session of the account offline.
        assertEquals(0, service.offlineSession(0, accountId, "", null, Map.of()).getErrCode());
        assertEquals(2, check(0, accountId, b));
        assertEquals(2, check(0, accountId, c));

        // A null account id is a parameter error.
        assertEquals(1, service.offlineSession(0, null, a, null, Map.of()).getErrCode());
    }

    @Test
    void checkSessionAnswersOnlineOfflineOrParameterError() {
        long accountId = nextAccountId++;
        String clientSession = single(login(1, accountId, 1, "did-a")).getClientSession();
        assertEquals(0, check(1, accountId, clientSession));
        assertEquals("offline", service.checkSession(1, accountId, "unknown", Map.of()).getMessage());
        // A blank client session is a parameter error here, unlike the empty target of
        // offlineSession.
        assertEquals(1, check(1, accountId, " "));
    }

    @Test
    void updateSubAccountNameShowsInTheNextLogin() {
        long accountId = nextAccountId++;
        String clientSession = single(login(1, accountId, 1, "did-a")).getClientSession();
        assertEquals(0, service.updateSubAccountName(1, accountId, clientSession, "bob").getErrCode());
        assertEquals("bob", single(login(1, accountId, 1, "did-a")).getSubAccountName());
        // A blank name is rejected with code 1.
        assertEquals(1, service.updateSubAccountName(1, accountId, clientSession, " ").getErrCode());
    }

    @Test
    void inactiveSessionCountsAsOnlineOnlyWithInactiveLimit() {
        long accountId = nextAccountId++;
        String clientSession = single(login(1, accountId, 1, "did-a")).getClientSession();
        // Status 1 marks the row inactive. With the inactive limit set, it still counts as online,
        // both for check and against a limit of 1. The switch takes effect even though the shared
        // context was built before it was set.
        setStatus(accountId, 1);
        System.setProperty("common.session.inactive.limit", "1");
        try {
            assertEquals(0, check(1, accountId, clientSession));
            assertEquals(2, login(1, accountId, 1, "did-b").getErrCode());
            // taking every session offline takes the inactive one too
            service.offlineSession(1, accountId, "", null, Map.of());
            assertEquals(2, check(1, accountId, clientSession));
        } finally {
            System.clearProperty("common.session.inactive.limit");
        }
        assertEquals(2, check(1, accountId, clientSession));
    }

    @Test
    void statusCacheAnswersUntilACallInvalidatesIt() {
        long accountId = nextAccountId++;
        // Set before the login, so every call in this test runs with the cache; offlineSession
        // changes what check answers straight away.
        System.setProperty("common.session.status.cache.enable", "1");
        try {
            String clientSession = single(login(1, accountId, 1, "did-a")).getClientSession();
            assertEquals(0, check(1, accountId, clientSession));
            service.offlineSession(1, accountId, clientSession, null, Map.of());
            assertEquals(2, check(1, accountId, clientSession));
            // a change behind the service's back is not seen while the cached status lasts
            setStatus(accountId, 2);
            assertEquals(2, check(1, accountId, clientSession));
        } finally {
            System.clearProperty("common.session.status.cache.enable");
        }
    }

    @Test
    void startUsesTheSecondLevelCacheWhenAsked() {
        // Set before building a context of its own, whose SessionFactory the assert then inspects;
        // the shared context was built without it.
        System.setProperty("common.session.db.useL2Cache", "true");
        try (AnnotationConfigApplicationContext cached = new AnnotationConfigApplicationContext("common.session")) {
            assertTrue(cached.getBean(SessionFactory.class).getSessionFactoryOptions().isSecondLevelCacheEnabled());
            SessionService cachedService = SessionServiceFactory.getSessionService();
            long accountId = nextAccountId++;
            String clientSession = single(cachedService.createSession(1, accountId, 1, null, true,
                    Map.of("did", "did-a"))).getClientSession();
            assertEquals(0, cachedService.checkSession(1, accountId, clientSession, Map.of()).getErrCode());
        } finally {
            System.clearProperty("common.session.db.useL2Cache");
        }
    }

    @Test
    void startFailsOnAMissingDbSettingWithoutLoggingThePassword() {
        System.setProperty("common.session.db.host", "");
        // Stderr is captured before building the context, so everything logged during the failed
        // start lands in the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the original stream is restored
        // in finally.
        System.setErr(new PrintStream(log, true));
        try {
            BeanCreationException e = assertThrows(BeanCreationException.class,
                    () -> new AnnotationConfigApplicationContext("common.session"));
            // getMostSpecificCause looks below the Spring wrappers to the exception that the
            // configuration threw.
            assertTrue(e.getMostSpecificCause() instanceof IllegalArgumentException);
            assertEquals("Invalid parameter", e.getMostSpecificCause().getMessage());
            assertTrue(log.toString().contains("SessionDBConfiguration"));
            assertFalse(log.toString().contains("security-pass"));
        } finally {
            System.setErr(err);
            System.clearProperty("common.session.db.host");
        }
    }
}
