/*
 * Checks an outbound JMS channel before use by reporting a missing name, JMS configuration or
 * serializer configuration into the given result. Every check goes through ValidationHelper
 * against the same channel.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class JMSOutboundValidator implements ChannelValidator {
    public void validateChannel(
        ProcessScenarioReader scenario,
        Channel channel,
        ValidationResult result) {

        final JMSOutboundConfig config = (JMSOutboundConfig) channel;

        ValidationHelper.checkNullString(channel, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
        ValidationHelper.checkNullObject(channel, config.getJmsConfiguration(), "jms configuration not specified", result);
        ValidationHelper.checkNullObject(channel, config.getSerializerConfig(), LocalizedStringRepository.get("exception.message_serializer_not_specified"), result);

    }

    /**
     * Returns true for every channel, whatever element is passed.
     */
    public boolean needNullReferenceValidation(Channel element) {
        return true;    
    }

}
