/*
 * Integration tests of the enrollment plugin on a content's edit screen and of the back-office
 * menu, run through HostRequests with EDIT plus a content id. They check the infoBean returned for
 * the screen, the REGISTRATION_MODEL and ENROLLMENT_MODEL_META rows written by saves, and which
 * users are offered the plugin. Contents 1 and 2 are expected to be titled "Atelier cuisine" and
 * "Conférence climat", and content 3 not to offer the plugin.
 */
package com.drarinor.objetspartages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Content editing: the plugin on a content's edit screen, and the back-office menu.
 */
class ContentEditingTest extends HostRequests {

    /**
     * A valid open configuration: 10 places, 2 per user, no authentication, a start date before
     * the end date, and a sender and subject for mails.
     */
    private static final String CONFIGURATION = "enrollment_action_configuration.active=1&enrollment_action_configuration.available_places=10"
        + "&enrollment_action_configuration.max_places_per_user=2&enrollment_action_configuration.authenticated=0"
        + "&enrollment_action_configuration.start_date=01/01/2026&enrollment_action_configuration.end_date=31/12/2030"
        + "&enrollment_action_mailing_configuration.email=events@example.org&enrollment_action_mailing_configuration.subject=Inscription";

    @Test
    void openShowsNoModelThenTheSavedConfiguration() throws Exception {
        // Before any save, the screen shows the plugin inactive and a null VIEW_MODEL.
        JsonNode empty = run("USER=manager", EDIT + "1").path("infoBean");
        assertFalse(empty.path("ACTIVE").asBoolean());
        assertTrue(empty.path("VIEW_MODEL").isNull());

        assertFalse(saveModel(1, CONFIGURATION).has("exception"));
        // Saving content 1 creates model 1 and links it to meta 1.
        assertEquals(1, count("SELECT COUNT(*) FROM ENROLLMENT_MODEL_META WHERE META_ID = 1 AND MODEL_ID = 1"));
        JsonNode form = run("USER=manager", EDIT + "1").path("infoBean");
        assertTrue(form.path("ACTIVE").asBoolean());
        assertEquals(10, form.path("enrollment_action_configuration.available_places").asInt());
        // Flags come back as the "0" or "1" text the form posted.
        assertEquals("0", form.path("enrollment_action_configuration.authenticated").asText());
        assertEquals("events@example.org", form.path("enrollment_action_mailing_configuration.email").asText());
        assertEquals("Atelier cuisine", form.path("VIEW_MODEL").path("currentModel").path("objectLabel").asText());
        assertEquals("defaultEnrollmentModel", form.path("VIEW_MODEL").path("currentModel").path("modelKey").asText());
        assertTrue(form.path("VIEW_MODEL").path("availableModels").has("defaultEnrollmentModel"));

        // Posting MODEL_ID=1 updates the existing model: the count stays 1 and the new total of 4
        // is read back.
        saveModel(1, "MODEL_ID=1&" + CONFIGURATION.replace("available_places=10", "available_places=4"));
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION_MODEL"));
        assertEquals(4, run("USER=manager", EDIT + "1").path("infoBean").path("enrollment_action_configuration.available_places").asInt());
    }

    @Test
    void saveWritesNothingOnBadDatesInactiveFormOrDuplication() throws Exception {
        // A start in 2031 after an end in 2030 fails isDateInputValid; the error is attached under
        // date_input_valid.constraint and no model is written.
        JsonNode refused = saveModel(1, CONFIGURATION.replace("start_date=01/01/2026", "start_date=01/01/2031"));
        assertEquals("ErreurApplicative", refused.path("exception").asText());
        assertEquals("Les données saisies sont invalides, veuillez corriger les champs en erreur.", refused.path("message").asText());
        assertEquals(1, refused.path("infoBean").path("enrollment_action_configuration.date_input_valid.constraint").size());
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION_MODEL"));

        // Neither duplicating nor saving with ACTIVE=false creates a model for content 2.
        run("USER=manager", EDIT + "2&ACTION=DUPLIQUER&ACTIVE=true&" + CONFIGURATION);
        run("USER=manager", EDIT + "2&ACTION=ENREGISTRER&ACTIVE=false&" + CONFIGURATION);
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION_MODEL"));

        saveModel(1, CONFIGURATION);
        // The label is forced by SQL so the read below can show it is not the one returned.
        execute("UPDATE REGISTRATION_MODEL SET DATA = JSON_SET(DATA, '$.objectLabel', 'Ancien titre')");
        // With ACTIVE=false the existing model is left as saved: places stay 10, not 3, and the
        // label read back is the content's title.
        run("USER=manager", EDIT + "1&ACTION=ENREGISTRER&ACTIVE=false&" + CONFIGURATION.replace("available_places=10", "available_places=3"));
        JsonNode model = run("USER=manager", EDIT + "1").path("infoBean");
        assertEquals("Atelier cuisine", model.path("VIEW_MODEL").path("currentModel").path("objectLabel").asText());
        assertEquals(10, model.path("enrollment_action_configuration.available_places").asInt());
    }

    @Test
    void pluginButtonsAddRemoveAndChangeTheModel() throws Exception {
        // ADD_ENROLLMENT activates the plugin with a model labelled from content 2's title.
        JsonNode added = run("USER=manager", EDIT + "2&ACTION=ADD_ENROLLMENT").path("infoBean");
        assertTrue(added.path("ACTIVE").asBoolean());
        assertEquals("Conférence climat", added.path("VIEW_MODEL").path("currentModel").path("objectLabel").asText());

        // REM_ENROLLMENT clears the activation, the view model and the posted configuration fields
        // from the returned infoBean.
        JsonNode removed = run("USER=manager", EDIT + "2&ACTION=REM_ENROLLMENT&ACTIVE=true&" + CONFIGURATION).path("infoBean");
        assertFalse(removed.path("ACTIVE").asBoolean());
        assertTrue(removed.path("VIEW_MODEL").isNull());
        assertTrue(removed.path("enrollment_action_configuration.available_places").isNull());
        assertTrue(removed.path("enrollment_action_mailing_configuration.email").isNull());

        JsonNode changed = run("USER=manager", EDIT + "2&ACTION=CHANGE_ENROLLMENT&MODEL_KEY=defaultEnrollmentModel").path("infoBean");
        assertEquals("defaultEnrollmentModel", changed.path("VIEW_MODEL").path("currentModel").path("modelKey").asText());
        // An unknown MODEL_KEY leaves VIEW_MODEL and ACTIVE absent rather than null.
        JsonNode unknown = run("USER=manager", EDIT + "2&ACTION=CHANGE_ENROLLMENT&MODEL_KEY=unknown").path("infoBean");
        assertFalse(unknown.has("VIEW_MODEL"));
        assertFalse(unknown.has("ACTIVE"));
    }

    @Test
    void pluginIsOfferedForListedClassesToHoldersOfThePermission() throws Exception {
        // Offered on content 1 to the manager, but not on content 3 or to the editor.
        assertTrue(run("USER=manager", EDIT + "1").path("plugin").asBoolean());
        assertFalse(run("USER=manager", EDIT + "3").path("plugin").asBoolean());
        assertFalse(run("USER=editor", EDIT + "1").path("plugin").asBoolean());
        // Even when called directly, the editor's add and save write no model.
        run("USER=editor", EDIT + "1&ACTION=ADD_ENROLLMENT");
        run("USER=editor", EDIT + "1&ACTION=ENREGISTRER&ACTIVE=true&" + CONFIGURATION);
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION_MODEL"));
    }

    @Test
    void menuShowsTheAdministrationToHoldersOfThePermission() throws Exception {
        // Only the manager sees the enrollmentComponent entry; the editor and an anonymous request
        // get an empty menu.
        assertEquals("enrollmentComponent", run("USER=manager", "menu").path("menu").path(0).asText());
        assertEquals(0, run("USER=editor", "menu").path("menu").size());
        assertEquals(0, run("menu").path("menu").size());
    }
}
