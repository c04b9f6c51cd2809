// Stands in for the integration platform: the quality of service that a channel's users ask for.
package emds.epi.decl.server.communicationengine;

public class ChannelQOSLevel {

    private int qos;
    private boolean optimizeForMassdata;

    public ChannelQOSLevel() {
    }

    public ChannelQOSLevel(int qos, boolean optimizeForMassdata) {
        this.qos = qos;
        this.optimizeForMassdata = optimizeForMassdata;
    }

    /**
     * Takes the higher level, and mass-data optimization when either asks for it.
     */
    public void combine(ChannelQOSLevel other) {
        qos = Math.max(qos, other.qos);
        optimizeForMassdata |= other.optimizeForMassdata;
    }

    public int getQos() {
        return qos;
    }

    public boolean isOptimizeForMassdata() {
        return optimizeForMassdata;
    }
}
