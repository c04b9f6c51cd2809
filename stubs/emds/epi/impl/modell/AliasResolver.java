// Stands in for the integration platform: resolves a named reference in a scenario.
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public class AliasResolver {

    /**
     * Adds the scenario's reference for the alias's name, when the scenario has such an element.
     */
    public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> type, NamedReference<T> alias, List<Reference<?>> referenceList) {
        if (alias != null && scenario.getElements(type).containsKey(alias.getName()))
            referenceList.add(new Reference<T>(type, alias.getName()));
    }
}
