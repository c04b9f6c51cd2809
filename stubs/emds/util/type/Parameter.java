// Stands in for the integration platform: a parameter of a service interface.
package emds.util.type;

public class Parameter {

    public enum UsagePattern {
        INPUT, OUTPUT
    }

    private final String name;
    private final Enum<?> type;
    private final UsagePattern usagePattern;
    private final String description;

    public Parameter(String name, Enum<?> type, UsagePattern usagePattern, boolean array, String description) {
        this.name = name;
        this.type = type;
        this.usagePattern = usagePattern;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public UsagePattern getUsagePattern() {
        return usagePattern;
    }
}
