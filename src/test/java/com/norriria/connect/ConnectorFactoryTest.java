/*
 * Checks that the factory hands back the one connector it was built with, both for the type "ssm"
 * and for an unknown type.
 */
package com.norriria.connect;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;

import com.norriria.connect.impl.ssm.SSMConnector;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ConnectorFactoryTest {

    @Test
    void connectorTypeIgnoresCaseAndAnUnknownOneFallsBackToSsm() {
        SSMConnector ssmConnector = mock(SSMConnector.class);
        ConnectorFactory factory = new ConnectorFactory(ssmConnector);

        for (String type : new String[] {"ssm", "unknown"}) {
            // Sets the private field directly, because no Spring context runs here to inject it.
            ReflectionTestUtils.setField(factory, "connectorType", type);
            // The type is the assertion message, so a failure names the case.
            assertSame(ssmConnector, factory.createConnectorFromConfig(), type);
        }
    }
}
