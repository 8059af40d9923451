package com.oracle.microtx.e2e;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.MicroTxClientMain;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.BeforeEach;
import org.postgresql.xa.PGXADataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.coordinator.CoordinatorStub;

/**
 * Base of the tests that run the library as MicroTxClientMain starts it, against the coordinator
 * stand-in (one per test JVM) and PostgreSQL on 127.0.0.1:5432. The library keeps its settings in the
 * static MicroTxConfig, so each test copies its own application's settings back before it runs and
 * points the participant URL at this application's port.
 */
@SpringBootTest(classes = MicroTxClientMain.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class CoordinatorTestBase {

    protected static final CoordinatorStub COORDINATOR = startCoordinator();

    @LocalServerPort
    protected int port;

    @Autowired
    private MicroTxClientMain main;

    @DynamicPropertySource
    static void coordinator(DynamicPropertyRegistry registry) {
        registry.add("spring.microtx.coordinator-url", CoordinatorTestBase::coordinatorUrl);
    }

    private static CoordinatorStub startCoordinator() {
        try {
            return CoordinatorStub.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static String coordinatorUrl() {
        return "http://localhost:" + COORDINATOR.port() + "/api/v1";
    }

    @BeforeEach
    void pointTheLibraryAtThisApplication() {
        main.populateDefaultConfig();
        MicroTxConfig.setParticipantCallBackUrl(baseUrl() + "/microtx");
    }

    protected String baseUrl() {
        return "http://localhost:" + port;
    }

    /** An XA data source of the local PostgreSQL database `test`. */
    public static PGXADataSource postgresXaDataSource() {
        PGXADataSource dataSource = new PGXADataSource();
        dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/test");
        dataSource.setUser("postgres");
        return dataSource;
    }
}
