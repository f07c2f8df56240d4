package com.drarinor.objetspartages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jsbsoft.jtf.core.HostMain;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs requests through the host's start, on the test database `enrollment_test`, emptied before each test.
 */
public abstract class HostRequests {

    protected static final String URL = "jdbc:mysql://localhost:3306/enrollment_test?useSSL=false&allowPublicKeyRetrieval=true&scrollTolerantForwardOnly=true";

    protected static final String PROCESSUS = "/servlet/com.jsbsoft.jtf.core.SG?EXT=enrollment&PROC=INPUT_ENROLLMENT_FRONT&ACTION=";

    protected static final String EDIT = "/servlet/com.jsbsoft.jtf.core.SG?PROC=SAISIE_FICHE&META_ID=";

    protected static final File OUTBOX = new File("target/test-outbox");

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void testSettings() {
        System.setProperty("db.url", URL);
        System.setProperty("mail.outbox.dir", OUTBOX.getPath());
    }

    @BeforeEach
    void emptyDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "enrollment", "enrollment"); Statement stmt = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'enrollment_test'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                stmt.execute("DROP TABLE `" + table + "`");
            }
        }
        File[] mails = OUTBOX.listFiles();
        if (mails != null) {
            for (File mail : mails) {
                mail.delete();
            }
        }
    }

    protected static JsonNode run(String... args) throws Exception {
        return JSON.readTree(HostMain.run(args));
    }

    protected static long count(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "enrollment", "enrollment"); Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
