/*
 * Base form editor for JMS channels that shows the JMS configuration, the user credential and the
 * messaging mode. createComponents builds the three widgets and layoutComponents places them below
 * the superclass fields. readChannelState fills them from the edited JMSBaseConfig and
 * writeChannelState stores the selections back. Each override calls the superclass first, so the
 * common channel fields are handled before the JMS ones.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.JStringComboBox;

public class JMSGUIBase extends FormChannelEditor {

    static final String MOD_P2P = LocalizedStringRepository.get("description.point_to_point");
    static final String MOD_PS = LocalizedStringRepository.get("description.publish/subscribe");
    static final String QOS_PERSISTENT = "Persistent";
    static final String QOS_VOLATILE = LocalizedStringRepository.get("description.volatile");
    /**
     * The ten JMS priority levels, 0 to 9, as display strings.
     */
    static final String[] PRIORITYS = {"0","1","2","3","4","5","6","7","8","9"};
    static final String TRANS_ACTIVE   = "Transactional";
    static final String TRANS_NO_ACTIVE   = "Non transactional";
    
    private JEnvironmentPanel<JMSConfiguration> jmsConfiguration;
    private JSecurityComboBox userCredentials;
    private JStringComboBox mode;

    public JMSGUIBase() {
        super();
    }
    
    protected void layoutComponents() {
        super.layoutComponents();
        // The fields used here are assigned in createComponents, so that method must have run
        // before layout.
        appendComponent(LocalizedStringRepository.get("description.jms-configuration"), jmsConfiguration);
        appendComponent(LocalizedStringRepository.get("description.user-principal"), userCredentials);
        appendSeparator(LocalizedStringRepository.get("description.connection_settings"));
        appendComponent(LocalizedStringRepository.get("description.messaging_mode"), mode);
     }
	
	protected void createComponents() {
        super.createComponents();
        jmsConfiguration = new JEnvironmentPanel<JMSConfiguration>(JMSConfiguration.class);
        userCredentials = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
        mode = new JStringComboBox( new String[]{MOD_P2P,MOD_PS} );
	}

	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		JMSBaseConfig config = (JMSBaseConfig)channel;
        config.setUserCredentials(userCredentials.getSelectedReference());
        config.setJmsConfiguration(jmsConfiguration.getSelectedReference());
        // The identity comparison relies on the combo returning the very MOD_P2P instance it was
        // built with; any other selection, including MOD_PS, stores false, meaning
        // publish/subscribe.
        config.setPointToPoint(mode.getSelectedItem()==MOD_P2P);
    }

	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		JMSBaseConfig config = (JMSBaseConfig)channel;
        
        // Each selector is initialized with the current scenario before the saved reference is
        // selected in it; the credential box also receives a localized label for its empty choice.
        jmsConfiguration.initialize(scenario);
        jmsConfiguration.selectByReference(config.getJmsConfiguration());
        
        userCredentials.initialize(scenario, LocalizedStringRepository.get("description.no_login_required"));
        userCredentials.selectByReference(config.getUserCredentials());
        
        // false maps back to MOD_PS, mirroring the comparison in writeChannelState.
        mode.setSelectedItem(config.isPointToPoint()?MOD_P2P:MOD_PS);
    }

}
