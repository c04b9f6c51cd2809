// Stands in for the integration platform: a tree of named values.
package emds.mapping.data;

public class StructuredValue {

    private final StructuredNode root;

    public StructuredValue(StructuredNode root) {
        this.root = root;
    }

    public StructuredNode getRoot() {
        return root;
    }
}
