// Stands in for the integration platform: builds a message whose content is a tree under its type.
package emds.epi.decl.server.message;

import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

import java.util.Map;

import javax.xml.namespace.QName;

public class MessageConstructor {

    private final StructuredNode root;
    private final Map<String, String> props;

    MessageConstructor(QName type, Map<String, String> props) {
        this.root = new StructuredNode(type, null);
        this.props = props;
    }

    public void addSimpleElement(QName name, Object value) {
        root.addChild(new StructuredNode(name, value));
    }

    public Message getMessage() {
        return new Message(props, new StructuredValue(root));
    }

    /**
     * Plain: the tree is held in memory, so nothing is left to release.
     */
    public void close() {
    }
}
