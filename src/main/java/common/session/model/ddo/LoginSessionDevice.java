/*
 * Same mapping as the account variant but stored in login_session_device; it is chosen when
 * accountType is 0.
 */
package common.session.model.ddo;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "login_session_device", indexes = {
        @Index(name = "client_session", columnList = "client_session"),
        @Index(name = "status", columnList = "status"),
        @Index(name = "account_id", columnList = "account_id")
})
public class LoginSessionDevice extends LoginSession {
}
