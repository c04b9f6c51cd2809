/*
 * Checks an inbound JMS channel for a name, a JMS configuration reference and a deserializer
 * config, and reports each missing item to the result.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class JMSInboundValidator implements ChannelValidator {

    public JMSInboundValidator() {
    }

    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result) {
        
        // The channel must be a JMSInboundConfig; any other type throws ClassCastException here.
        JMSInboundConfig config = (JMSInboundConfig)channel;
        ValidationHelper.checkNullString(channel,config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result );
        ValidationHelper.checkNullObject(channel,config.getJmsConfiguration(),"jms configuration not specified",result);
        ValidationHelper.checkNullObject(channel,config.getDeSerializerConfig(),"Message DeSerializer not specified",result);

    }

    public boolean needNullReferenceValidation(Channel element) {
        // Null-reference validation is requested for every channel, whatever its content.
        return true;
    }

}
