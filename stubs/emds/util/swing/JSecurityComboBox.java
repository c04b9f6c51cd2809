// Stands in for the integration platform: picks one of the scenario's credentials of a type.
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;

public class JSecurityComboBox extends JEnvironmentPanel<Credential> {

    private final CredentialType credentialType;

    public JSecurityComboBox(CredentialType credentialType) {
        super(Credential.class);
        this.credentialType = credentialType;
    }

    /**
     * Lists only the credentials of this box's type.
     */
    public void initialize(ProcessScenario scenario, String noneText) {
        super.initialize(scenario, noneText);
        for (Credential credential : scenario.getElements(Credential.class).values()) {
            if (credential.getType() != credentialType)
                removeItem(new NamedReference<Credential>(Credential.class, credential.getName()));
        }
    }

    public NamedReference<Credential> getSelectedReference() {
        return (NamedReference<Credential>) super.getSelectedReference();
    }
}
