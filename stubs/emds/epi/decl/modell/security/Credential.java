// Stands in for the integration platform: a named login.
package emds.epi.decl.modell.security;

public class Credential {

    private final String name;
    private final CredentialType type;
    private final String user;
    private final String password;

    public Credential(String name, CredentialType type, String user, String password) {
        this.name = name;
        this.type = type;
        this.user = user;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public CredentialType getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
