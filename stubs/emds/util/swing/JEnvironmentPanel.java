// Stands in for the integration platform: picks one of the scenario's elements of a type.
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;

import javax.swing.JComboBox;

public class JEnvironmentPanel<T> extends JComboBox<Object> {

    private final Class<T> type;
    private boolean hasNoneItem;

    public JEnvironmentPanel(Class<T> type) {
        this.type = type;
    }

    public void initialize(ProcessScenario scenario) {
        initialize(scenario, null);
    }

    /**
     * Lists the scenario's elements, after a first item for none when its text is given.
     */
    public void initialize(ProcessScenario scenario, String noneText) {
        removeAllItems();
        hasNoneItem = noneText != null;
        if (hasNoneItem)
            addItem(noneText);
        for (String name : scenario.getElements(type).keySet())
            addItem(new NamedReference<T>(type, name));
    }

    public void selectByReference(Reference<T> reference) {
        if (reference == null)
            setSelectedIndex(hasNoneItem ? 0 : -1);
        else
            setSelectedItem(reference);
    }

    /**
     * The selected element's reference, or null for none.
     */
    @SuppressWarnings("unchecked")
    public Reference<T> getSelectedReference() {
        Object item = getSelectedItem();
        return item instanceof Reference ? (Reference<T>) item : null;
    }
}
