// Stands in for the integration platform: what the host calls on a channel that starts processes.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

public interface InboundChannel {

    void assignEventPublisher(EventPublisher eventPublisher);

    void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject);

    void setRequiredQOS(ChannelQOSLevel qosLevel);

    QName getName();

    void setName(QName channelName);

    AdapterState getState();

    void init(Channel configuration) throws EpiBaseException;

    void reConfigure(Channel configuration) throws EpiBaseException;

    void resetAdapterState();

    void stop() throws EpiBaseException;
}
