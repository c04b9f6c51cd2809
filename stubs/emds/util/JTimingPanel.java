// Stands in for the integration platform: a field for a duration in seconds.
package emds.util;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JTimingPanel extends JPanel {

    private final JTextField seconds = new JTextField(6);

    public JTimingPanel() {
        add(seconds);
        add(new JLabel("s"));
    }

    public void setDuration(Duration duration) {
        seconds.setText(duration == null ? "" : String.valueOf(duration.getMillis() / 1000));
    }

    /**
     * Shows the default number of seconds when no duration is given.
     */
    public void setDuration(Duration duration, int defaultSeconds) {
        setDuration(duration == null ? new Duration(defaultSeconds, TimeUnit.SECOND) : duration);
    }

    /**
     * The duration entered, or null when the field is empty.
     */
    public Duration getDuration() {
        String text = seconds.getText().trim();
        return text.length() == 0 ? null : new Duration(Long.parseLong(text), TimeUnit.SECOND);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seconds.setEnabled(enabled);
    }
}
