// Stands in for the integration platform: a reference to a scenario element by type and name.
package emds.epi.decl.modell;

import java.util.Objects;

public class Reference<T> {

    private final Class<T> type;
    private final String name;

    public Reference(Class<T> type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Reference))
            return false;
        Reference<?> reference = (Reference<?>) other;
        return type == reference.type && Objects.equals(name, reference.name);
    }

    public int hashCode() {
        return Objects.hash(type, name);
    }

    public String toString() {
        return name;
    }
}
