// Stands in for the integration platform: an inbound event that starts a process.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

public class FiredEvent {

    private final QName channelName;
    private final int qos;
    private final Reference<?> channel;
    private final VariableContainer eventProperties = new VariableContainer();
    private String globalTransaction;

    public FiredEvent(QName channelName, int qos, Reference<?> channel) {
        this.channelName = channelName;
        this.qos = qos;
        this.channel = channel;
    }

    public VariableContainer getEventProperties() {
        return eventProperties;
    }

    public String getGlobalTransaction() {
        return globalTransaction;
    }

    public void setGlobalTransaction(String globalTransaction) {
        this.globalTransaction = globalTransaction;
    }
}
