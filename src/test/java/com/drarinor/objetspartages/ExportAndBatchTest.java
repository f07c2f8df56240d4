/*
 * Checks three features built on the enrollment of the first content, all run through the host's
 * request runner: the CSV export of its registrations, the purge batch, and the JSON site export
 * and import of the models. The database is emptied by the inherited setup. The setup below then
 * saves model 1 and adds two registrations taking 2 and 1 places. Every CSV row, count and id
 * checked below relies on that starting state.
 */
package com.drarinor.objetspartages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CSV export of the registrations, the purge batch, and the site export and import of the models.
 */
class ExportAndBatchTest extends HostRequests {

    /**
     * Callers append the model id. "1" targets the model saved in setup, and other ids probe the
     * not-found cases.
     */
    private static final String CSV = "/servlet/enrollment/export?MODEL_ID=";

    @BeforeEach
    void enrollmentWithTwoRegistrations() throws Exception {
        saveModel(1, "enrollment_action_configuration.active=1&enrollment_action_configuration.available_places=10"
            + "&enrollment_action_configuration.max_places_per_user=3&enrollment_action_mailing_configuration.email=events@example.org");
        // The two registrations are made in this order, and the CSV lists their rows in the same
        // order.
        submit(1, 1, "Dupont", 2);
        submit(1, 1, "Martin", 1);
    }

    @Test
    void csvExportListsTheRegistrationsUnderTheFieldLabels() throws Exception {
        JsonNode response = run("USER=manager", CSV + "1");
        assertEquals(200, response.path("status").asInt(), response.toString());
        assertEquals("text/csv;charset=utf-8", response.path("headers").path("Content-Type").asText());
        assertEquals("attachment;filename=\"" + LocalDate.now() + " - Atelier cuisine - Export.csv\"",
            response.path("headers").path("Content-Disposition").asText());
        // Fields are separated by semicolons and rows end with CRLF. The header holds the field
        // labels, and each row ends with the state BOOKED.
        assertEquals("Nom;Prénom;Email;Nombre de places;État\r\nDupont;Jean;dupont@example.org;2;BOOKED\r\nMartin;Jean;martin@example.org;1;BOOKED\r\n",
            response.path("body").asText());

        // PropertyHelper reads a system property before its file, so this overrides the exported
        // fields. Three keys are asked for, but only two columns come back, so the title key adds
        // no column.
        System.setProperty("enrollment.export.fields", "lastName,title,email");
        try {
            assertEquals("Nom;Email\r\nDupont;dupont@example.org\r\nMartin;martin@example.org\r\n",
                run("USER=manager", CSV + "1").path("body").asText());
        } finally {
            // System properties are JVM-wide, so clearing them in finally keeps the override out
            // of later tests even when the assertion fails.
            System.clearProperty("enrollment.export.fields");
        }
    }

    @Test
    void csvExportAnswersNotFoundWithoutModelRegistrationsOrPermission() throws Exception {
        saveModel(2, "enrollment_action_configuration.active=1");
        // There are five ways to get 404: no MODEL_ID, a model with no registrations (model 2), a
        // user without the permission, an anonymous request, and an unknown id.
        assertEquals(404, run("USER=manager", "/servlet/enrollment/export").path("status").asInt());
        assertEquals(404, run("USER=manager", CSV + "2").path("status").asInt());
        assertEquals(404, run("USER=editor", CSV + "1").path("status").asInt());
        assertEquals(404, run(CSV + "1").path("status").asInt());
        assertEquals(404, run("USER=manager", CSV + "99").path("status").asInt());
    }

    @Test
    void purgeDeletesRegistrationsUpToTheDelay() throws Exception {
        // There are now three registrations. Row 1 is made exactly 12 months old and row 2 one
        // second younger, so only row 1 is purged; the cutoff is inclusive at 12 months, and 2
        // registrations and 2 enrollments remain.
        submit(1, 1, "Bernard", 1);
        execute("UPDATE REGISTRATION SET CREATION_DATE = CURDATE() - INTERVAL 12 MONTH WHERE ID_REGISTRATION = 1");
        execute("UPDATE REGISTRATION SET CREATION_DATE = CURDATE() - INTERVAL 12 MONTH + INTERVAL 1 SECOND WHERE ID_REGISTRATION = 2");
        assertEquals("deleteObsoleteEnrollmentData", run("batch").path("executed").path(0).asText());
        // The sum is 0 only when both the registration and its enrollment row are gone.
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION WHERE ID_REGISTRATION = 1") + count("SELECT COUNT(*) FROM ENROLLMENT WHERE REGISTRATION_ID = 1"));
        assertEquals(2, count("SELECT COUNT(*) FROM REGISTRATION"));
        assertEquals(2, count("SELECT COUNT(*) FROM ENROLLMENT"));
    }

    @Test
    void siteExportCarriesTheModelsThatTheImportBringsBack() throws Exception {
        Path file = Paths.get("target", "test-site-export.json");
        run("export", file.toString());
        String exported = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // These substring checks depend on the pretty printer writing " : " between key and value.
        assertTrue(exported.contains("\"EnrollmentExportableDTO,1\""), exported);
        assertTrue(exported.contains("\"enrollment\" : 3"), exported);

        // Deleting model 1 forces the import to recreate both the model row and its link to
        // content 1, with the exported 10 places.
        run("USER=manager", PROCESSUS + "DELETE_MODEL&MODEL_ID=1");
        assertEquals("target/test-site-export.json", run("import", file.toString()).path("imported").asText());
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION_MODEL WHERE ID = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM ENROLLMENT_MODEL_META WHERE META_ID = 1 AND MODEL_ID = 1"));
        assertEquals(10, run("USER=manager", EDIT + "1").path("infoBean").path("enrollment_action_configuration.available_places").asInt());

        // The places are lowered to 4 before re-importing. The single remaining row and the
        // restored 10 show that the import overwrites the model rather than adding a second one.
        saveModel(1, "MODEL_ID=1&enrollment_action_configuration.active=1&enrollment_action_configuration.available_places=4");
        run("import", file.toString());
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION_MODEL"));
        assertEquals(10, run("USER=manager", EDIT + "1").path("infoBean").path("enrollment_action_configuration.available_places").asInt());

        Path unknownMeta = Paths.get("target", "test-site-export-unknown.json");
        // Pointing the exported model at content 99, which has no row, makes the import fail. The
        // failure is reported in the JSON answer under "exception".
        Files.write(unknownMeta, exported.replace("\"idMeta\" : 1", "\"idMeta\" : 99").getBytes(StandardCharsets.UTF_8));
        assertEquals("ErreurImportException", run("import", unknownMeta.toString()).path("exception").asText());
    }
}
