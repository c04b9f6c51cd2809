// Stands in for the integration platform: a choice among texts, the first two also read as false and true.
package emds.util.swing;

import javax.swing.JComboBox;

public class JStringComboBox extends JComboBox<String> {

    public JStringComboBox(String[] items) {
        super(items);
    }

    public boolean getBooleanVal() {
        return getSelectedIndex() == 1;
    }

    public void selectByBoolean(boolean value) {
        setSelectedIndex(value ? 1 : 0);
    }
}
