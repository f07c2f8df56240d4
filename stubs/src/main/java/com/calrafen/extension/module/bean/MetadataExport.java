/* Stand-in for the CMS (host): what a site export records beside its beans (the sequences of the exporting site). */
package com.calrafen.extension.module.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetadataExport {

    private Map<String, Long> metadataSequences = new LinkedHashMap<>();

    /** Records the next value of a sequence (e.g. a table's auto-increment) under its name. */
    public void addMetadataSequence(String name, Long value) {
        metadataSequences.put(name, value);
    }

    public Map<String, Long> getMetadataSequences() {
        return metadataSequences;
    }
}
