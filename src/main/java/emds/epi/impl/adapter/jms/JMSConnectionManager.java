package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Opens connections for a channel, with one overload for senders and one for receivers, and
 * invalidates them again.
 */
public interface JMSConnectionManager {

    /**
     * Establish a connection for sending
     */
    public void establishConnection( JMSSender jmsSender ) throws NamingException, EpiBaseException, JMSException;

    /*
     * Establish a connection for receiving
     */
    public void establishConnection( JMSReceiver jmsReceiver ) throws NamingException, EpiBaseException, JMSException;

    /**
     * Invalidate all connections
     */
    public void invalidateAll( JMSBaseChannel baseChannel );
    
}
