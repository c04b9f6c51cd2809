// Stands in for the integration platform: walks a node's children.
package emds.mapping.data;

import java.util.Iterator;

public class NodeIterator {

    private final Iterator<StructuredNode> nodes;

    public NodeIterator(Iterator<StructuredNode> nodes) {
        this.nodes = nodes;
    }

    public boolean hasNext() {
        return nodes.hasNext();
    }

    public StructuredNode next() {
        return nodes.next();
    }
}
