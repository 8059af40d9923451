// Stand-in for the Oracle AQ JMS class of the same name; not the vendor's code. AQ keeps its
// messages in the database of the given XADataSource; this stand-in hands them on to an ActiveMQ
// Artemis broker instead (artemis-jakarta-client must be on the class path), at the URL of the
// system property aq.standin.broker-url, by default vm://0: a broker with an in-VM acceptor running
// in the same JVM. Its topic sessions publish and receive for real and their XAResource is the
// broker's, so a published message is delivered only when the XA branch commits. The XADataSource
// is not used.
package oracle.jakarta.jms;

import jakarta.jms.XATopicConnectionFactory;

import javax.sql.XADataSource;

import org.apache.activemq.artemis.jms.client.ActiveMQXAConnectionFactory;

public class AQjmsFactory {

    private static XATopicConnectionFactory factory;

    private AQjmsFactory() {
    }

    public static synchronized XATopicConnectionFactory getXATopicConnectionFactory(XADataSource xaDataSource) {
        if (factory == null) {
            factory = new ActiveMQXAConnectionFactory(System.getProperty("aq.standin.broker-url", "vm://0"));
        }
        return factory;
    }
}
