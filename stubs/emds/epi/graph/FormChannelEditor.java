// Stands in for the integration platform: the designer's form for editing one channel.
package emds.epi.graph;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.util.LocalizedStringRepository;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class FormChannelEditor extends JPanel {

    protected Channel channel;
    protected ProcessScenario scenario;
    private JTextField name;
    private JTextField description;
    private int rows;

    public FormChannelEditor() {
        super(new GridBagLayout());
    }

    /**
     * Opens the form on a channel of the scenario: built on the first call, then filled.
     */
    public void openChannel(ProcessScenario scenario, Channel channel) {
        this.scenario = scenario;
        this.channel = channel;
        if (name == null) {
            createComponents();
            layoutComponents();
        }
        readChannelState(true);
    }

    /**
     * Writes the form back into the channel.
     */
    public void applyChanges() throws EpiBaseException {
        writeChannelState();
    }

    protected void createComponents() {
        name = new JTextField(24);
        description = new JTextField(24);
    }

    protected void layoutComponents() {
        appendComponent(LocalizedStringRepository.get("description.name"), name);
        appendComponent(LocalizedStringRepository.get("description.description"), description);
    }

    protected void appendComponent(String label, JComponent component) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = rows++;
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        add(component, constraints);
    }

    protected void appendSeparator(String title) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = rows++;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(8, 4, 2, 4);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        JPanel separator = new JPanel(new GridBagLayout());
        separator.add(new JLabel(title));
        GridBagConstraints line = new GridBagConstraints();
        line.fill = GridBagConstraints.HORIZONTAL;
        line.weightx = 1;
        separator.add(new JSeparator(), line);
        add(separator, constraints);
    }

    protected void readChannelState(boolean onInit) {
        name.setText(channel.getName());
        description.setText(channel.getDescription());
    }

    protected void writeChannelState() throws EpiBaseException {
        channel.setName(name.getText());
        channel.setDescription(description.getText());
    }
}
