// Stands in for the integration platform: the base of every channel configuration.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

public class Channel {

    private final String processScenarioID;
    private final long id;
    private String name;
    private String description;
    private Operation defaultOperation;

    public Channel(String processScenarioID, long id) {
        this.processScenarioID = processScenarioID;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public Reference<Channel> getReference() {
        return new Reference<Channel>(Channel.class, name);
    }

    public Operation getDefaultOperation() {
        return defaultOperation;
    }

    public void setDefaultOperation(Operation defaultOperation) {
        this.defaultOperation = defaultOperation;
    }

    /**
     * A plain channel refers to no other scenario element.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    }

    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
    }

    public void copyState(ProcessScenario scenario, Channel result) throws EpiBaseException {
        result.name = name;
        result.description = description;
    }

    public boolean supportsCopy() {
        return false;
    }

    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
    }
}
