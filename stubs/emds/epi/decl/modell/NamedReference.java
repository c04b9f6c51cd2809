// Stands in for the integration platform: a reference by name that the scenario resolves (an alias).
package emds.epi.decl.modell;

public class NamedReference<T> extends Reference<T> {

    public NamedReference(Class<T> type, String name) {
        super(type, name);
    }
}
