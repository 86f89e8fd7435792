/*
 * Maps positional command-line arguments onto one SessionService call chosen by the first
 * argument. The service is fetched only after the context is built, and the context stays open
 * until the JSON is written.
 */
import common.base.tools.JSON.JSONTools;
import common.session.service.SessionService;
import common.session.service.SessionServiceFactory;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The host's part: builds the Spring context over common.session, takes the service from SessionServiceFactory,
 * runs the call named on the command line and prints the response as JSON.
 */
public class SessionExample {

    private static final String USAGE = "usage: create ACCOUNT_TYPE ACCOUNT_ID LIMIT DID [SUB_ACCOUNT_NAME]"
            + " | check ACCOUNT_TYPE ACCOUNT_ID CLIENT_SESSION"
            + " | offline ACCOUNT_TYPE ACCOUNT_ID [TARGET_CLIENT_SESSION]"
            + " | rename ACCOUNT_TYPE ACCOUNT_ID CLIENT_SESSION NAME";

    public static void main(String[] args) {
        // Only the shared minimum of three arguments is checked. A command given fewer of its own
        // fails inside its case: create without LIMIT throws NumberFormatException from
        // Integer.valueOf(null).
        if (args.length < 3) {
            System.err.println(USAGE);
            System.exit(2);
        }
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("common.session")) {
            SessionService service = SessionServiceFactory.getSessionService();
            Integer accountType = Integer.valueOf(args[1]);
            Long accountId = Long.valueOf(args[2]);
            // The fourth argument is LIMIT for create, the client session for check and rename,
            // and the target for offline, which gets null when it is omitted.
            String third = args.length > 3 ? args[3] : null;
            Object response = switch (args[0]) {
                // For "create 1 42 2 dev-1" this calls createSession(1, 42L, 2, null, true,
                // {did=dev-1}); the sub-account name comes from args[5] only when six arguments
                // are given.
                case "create" -> service.createSession(accountType, accountId, Integer.valueOf(third),
                        args.length > 5 ? args[5] : null, true, Map.of("did", args[4]));
                case "check" -> service.checkSession(accountType, accountId, third, Map.of());
                case "offline" -> service.offlineSession(accountType, accountId, third, null, Map.of());
                case "rename" -> service.updateSubAccountName(accountType, accountId, third, args[4]);
                // Thrown inside the try, so the context is still closed.
                default -> throw new IllegalArgumentException(USAGE);
            };
            System.out.println(JSONTools.toJson(response));
        }
    }
}
