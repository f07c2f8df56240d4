/*
 * Base of the integration tests. It points the host at the MySQL database enrollment_test and at
 * an outbox folder for mails, and wipes both before each test. Subclasses get helpers that run a
 * request through HostMain and parse its JSON answer: saveModel and submit build the query strings
 * for the edit screen and the site form. The helpers execute and count reach the database directly
 * over JDBC, each on its own short-lived connection.
 */
package com.drarinor.objetspartages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jsbsoft.jtf.core.HostMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs requests through the host's start, on the test database `enrollment_test`, emptied before each test.
 */
public abstract class HostRequests {

    /**
     * This one URL is given to the host through db.url and also used by the JDBC helpers, so both
     * read and write the same data.
     */
    protected static final String URL = "jdbc:mysql://localhost:3306/enrollment_test?useSSL=false&allowPublicKeyRetrieval=true&scrollTolerantForwardOnly=true";

    /**
     * Callers append the action name and then its parameters as more query text.
     */
    protected static final String PROCESSUS = "/servlet/com.jsbsoft.jtf.core.SG?EXT=enrollment&PROC=INPUT_ENROLLMENT_FRONT&ACTION=";

    protected static final String EDIT = "/servlet/com.jsbsoft.jtf.core.SG?PROC=SAISIE_FICHE&META_ID=";

    protected static final File OUTBOX = new File("target/test-outbox");

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * This runs once per class, before any test. PropertyHelper checks system properties before
     * its files, so these values win over the host's settings files.
     */
    @BeforeAll
    static void testSettings() {
        System.setProperty("db.url", URL);
        System.setProperty("mail.outbox.dir", OUTBOX.getPath());
    }

    @BeforeEach
    void emptyDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "enrollment", "enrollment"); Statement stmt = connection.createStatement()) {
            // The names are collected first, because executing DROP on the same Statement would
            // close the ResultSet still being read.
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'enrollment_test'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                // Dropping the tables, rather than deleting their rows, also resets the
                // auto-increment counters, so ids start again from 1.
                stmt.execute("DROP TABLE `" + table + "`");
            }
        }
        // listFiles returns null while the outbox folder does not exist yet.
        File[] mails = OUTBOX.listFiles();
        if (mails != null) {
            for (File mail : mails) {
                mail.delete();
            }
        }
    }

    /**
     * HostMain.run takes command-line style arguments and returns JSON text. Tests read the parsed
     * tree with path(), which never returns null.
     */
    protected static JsonNode run(String... args) throws Exception {
        return JSON.readTree(HostMain.run(args));
    }

    /** Saves the enrollment of a content as the manager, with the given configuration fields. */
    protected static JsonNode saveModel(long metaId, String configuration) throws Exception {
        // The configuration is raw query text joined with "&", so its values must already be
        // URL-encoded.
        return run("USER=manager", EDIT + metaId + "&ACTION=ENREGISTRER&ACTIVE=true&" + configuration);
    }

    /** Submits the site's form for a content, as an anonymous visitor. */
    protected static JsonNode submit(long modelId, long metaId, String lastName, int places) throws Exception {
        // Every form field shares this prefix. The email is built from the lowercased last name,
        // and "+" encodes the space in the title.
        String data = "simple_enrollment_registration_data.";
        return run(PROCESSUS + "SUBMIT_ENROLLMENT&MODEL_ID=" + modelId + "&" + data + "meta_id=" + metaId + "&" + data + "title=Atelier+cuisine&"
            + data + "locale=fr_FR&" + data + "name=Jean&" + data + "last_name=" + lastName + "&" + data + "email=" + lastName.toLowerCase()
            + "@example.org&" + data + "number_of_places=" + places);
    }

    protected static String[] mails() {
        String[] mails = OUTBOX.list();
        if (mails == null) {
            return new String[0];
        }
        // Sorting gives a fixed name order for indexing, and a missing folder yields an empty
        // array.
        java.util.Arrays.sort(mails);
        return mails;
    }

    protected static MimeMessage mail(String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(OUTBOX, name))) {
            // A null Session is enough to parse a stored message. The stream can be closed because
            // the constructor reads the whole message.
            return new MimeMessage(null, in);
        }
    }

    protected static void execute(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "enrollment", "enrollment"); Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    protected static long count(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "enrollment", "enrollment"); Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // This expects a one-row result such as COUNT(*). The result of next() is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }
}
