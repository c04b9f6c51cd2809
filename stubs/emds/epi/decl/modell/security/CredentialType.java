// Stands in for the integration platform: the kinds of credential.
package emds.epi.decl.modell.security;

public enum CredentialType {
    TECHNICAL_LOGIN
}
