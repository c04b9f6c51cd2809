// Stands in for the integration platform: finds a message's content type.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;

import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class MimeHelper {

    /**
     * The message's Content-Type property, or null.
     */
    public static String getContentType(Map<String, String> properties) {
        return properties.get("Content-Type");
    }

    /**
     * The message's content type, else the given one, else application/octet-stream; the charset
     * is set when one is given.
     */
    public static ContentType inferContentType(Message message, String contentType, String charset) throws EpiBaseException {
        String text = getContentType(message.getProperties());
        if (text == null)
            text = contentType;
        if (text == null || text.length() == 0)
            text = "application/octet-stream";
        try {
            ContentType result = new ContentType(text);
            if (charset != null && charset.length() > 0)
                result.setParameter("charset", charset);
            return result;
        } catch (ParseException e) {
            throw new TechnicalException("Invalid content type " + text, e, false);
        }
    }
}
