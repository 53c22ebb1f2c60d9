package com.norriria.tray;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * Reports the running agent's version from the {@link BuildProperties} bean,
 * or "unknown" when no build properties are available.
 */
@Component
public class AgentVersion {

    private static final String UNKNOWN = "unknown";

    /**
     * Held as an ObjectProvider so this bean can be created even when no BuildProperties bean
     * exists; the lookup happens on each getVersion call.
     */
    private final ObjectProvider<BuildProperties> buildProperties;

    public AgentVersion(ObjectProvider<BuildProperties> buildProperties) {
        this.buildProperties = buildProperties;
    }

    public String getVersion() {
        BuildProperties props = buildProperties.getIfAvailable();
        return props != null ? props.getVersion() : UNKNOWN;
    }
}
