// Stands in for the integration platform: a small form for a (de)serializer's content type and charset.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.util.LocalizedStringRepository;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SerializerConfigComponent extends JPanel {

    private final JTextField contentType = new JTextField(14);
    private final JTextField charset = new JTextField(8);
    private final String defaultContentType;

    public SerializerConfigComponent(SerializerMode mode, String defaultContentType) {
        this.defaultContentType = defaultContentType;
        add(new JLabel(LocalizedStringRepository.get("description.content_type")));
        add(contentType);
        add(new JLabel(LocalizedStringRepository.get("description.charset")));
        add(charset);
    }

    /**
     * Plain: the form offers nothing from the scenario.
     */
    public void initialize(ProcessScenario scenario) {
    }

    public void setConfig(MessageSerializationConfig config) {
        contentType.setText(config == null ? defaultContentType : config.getContentType());
        charset.setText(config == null ? null : config.getCharset());
    }

    /**
     * The settings entered, or null while no content type is given.
     */
    public MessageSerializationConfig getConfig() {
        String type = contentType.getText().trim();
        String set = charset.getText().trim();
        return type.length() == 0 ? null : new MessageSerializationConfig(type, set.length() == 0 ? null : set);
    }
}
