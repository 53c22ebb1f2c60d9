/*
 * Picks the CloudConnector named by the cloud.connector.type property. When the property is blank
 * or names no enum constant, it falls back to SSM. SSM is the only enum constant, so every path
 * returns the injected SSMConnector.
 */
package com.norriria.connect;

import com.norriria.connect.impl.ssm.SSMConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConnectorFactory {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorFactory.class);

    public enum ConnectorType {
        SSM
    }

    @Value("${cloud.connector.type:SSM}")
    private String connectorType;

    private final SSMConnector ssmConnector;

    @Autowired
    public ConnectorFactory(SSMConnector ssmConnector) {
        this.ssmConnector = ssmConnector;
    }

    public CloudConnector createConnectorFromConfig() {
        // The toUpperCase call makes the match case-insensitive, so "ssm" resolves to SSM. For an
        // unknown name, valueOf throws IllegalArgumentException, which is logged, and the method
        // then falls through to the default.
        if (connectorType != null && !connectorType.isEmpty()) {
            try {
                ConnectorType type = ConnectorType.valueOf(connectorType.toUpperCase());
                logger.info("Creating connector from config: {}", type);
                return getConnector(type);
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid connector type '{}', falling back to default", connectorType);
            }
        }

        return getDefaultConnector();
    }

    private CloudConnector getConnector(ConnectorType type) {
        logger.debug("Getting connector of type: {}", type);
        // A switch expression over the enum must cover every constant, so each new type needs a
        // case here before it will compile.
        return switch (type) {
            case SSM -> ssmConnector;
        };
    }

    private CloudConnector getDefaultConnector() {
        return getConnector(ConnectorType.SSM);
    }
}
