// Stands in for the integration platform: a (de)serializer's content type and charset.
package emds.epi.decl.modell;

import java.util.List;

public class MessageSerializationConfig {

    private final String contentType;
    private final String charset;

    public MessageSerializationConfig(String contentType, String charset) {
        this.contentType = contentType;
        this.charset = charset;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharset() {
        return charset;
    }

    public MessageSerializationConfig clone() {
        return new MessageSerializationConfig(contentType, charset);
    }

    /**
     * A plain content type and charset refer to no scenario element.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    }
}
