/*
 * Base for JMS channel adapters, holding the channel configuration, a connection manager, and the
 * transport currently held along with its session. init casts the given channel to JMSBaseConfig
 * and picks a point-to-point or publish/subscribe connection manager from its flag.
 * verifyJMSConnection calls the subclass's establishConnection only while no transport is held.
 * close releases the transport and clears it and the session, so the next verify connects again.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.landscape.JMSTransport;
import emds.util.LocalizedStringRepository;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;

public abstract class JMSBaseChannel {
   
    public JMSBaseChannel() {
    }
    
    private JMSBaseConfig config;
    protected Session session;
    protected JMSConnectionManager factory;
    protected JMSTransport activeTransport;
    
    public JMSBaseConfig getConfig() {
        return config;
    }
    
    public void setConfig(JMSBaseConfig config) {
        this.config = config;
    }

    public void init(Channel configuration) throws EpiBaseException {
        // Throws ClassCastException unless the channel is a JMSBaseConfig, and init must run
        // before anything reads config.
        setConfig((JMSBaseConfig)configuration);
        if ( config.isPointToPoint() )
            factory = new JMSPointToPointConnectionFactory();
        else
            factory = new JMSPubSubConnectionFactory();
    }

    public void start() throws EpiBaseException {
        
    }
    
    public void stop() throws EpiBaseException {
        
    }

    public JMSTransport getTransport() {
        return activeTransport;
    }
    
    protected abstract void establishConnection() throws JMSException, NamingException, EpiBaseException;
    
    public void setTransport( JMSTransport transport ) {
        // The transport must be non-null, because getSession is called on it before it is stored.
        session        = transport.getSession(Session.class);
        activeTransport    = transport;
    }
    
    public void close() throws EpiBaseException {
        
        if ( activeTransport != null ) {
            
            activeTransport.release();
            activeTransport = null;
            session = null;
            
        }
        
    }
    
    public void verifyJMSConnection() throws JMSException, EpiBaseException {
        
        if (activeTransport==null) {
            try {
                establishConnection();
            } catch( NamingException ne ) {
                // Only NamingException is converted, into a TechnicalException whose localized
                // text carries its message; JMSException and EpiBaseException pass through.
                throw new TechnicalException(LocalizedStringRepository.get("exception.jndi_naming_exception:_{0}",new Object[]{ne.getMessage()}),ne,true);
            } 
        }
    }
}
