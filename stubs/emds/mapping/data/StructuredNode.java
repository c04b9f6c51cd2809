// Stands in for the integration platform: a named node with a value and child nodes.
package emds.mapping.data;

import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class StructuredNode {

    private final QName name;
    private final Object value;
    private final List<StructuredNode> children = new ArrayList<StructuredNode>();

    public StructuredNode(QName name, Object value) {
        this.name = name;
        this.value = value;
    }

    public QName getName() {
        return name;
    }

    public void addChild(StructuredNode child) {
        children.add(child);
    }

    public NodeIterator getChildren() {
        return new NodeIterator(children.iterator());
    }

    /**
     * The value as the given simple type (text for STRING), or the default when there is none.
     */
    public Object getNodeValue(SimpleTypes type, Object defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
