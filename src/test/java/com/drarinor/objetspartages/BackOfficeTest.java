package com.drarinor.objetspartages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Back-office jobs of EnrollmentRegistrationProcessus, run through the host's start.
 */
class BackOfficeTest extends HostRequests {

    @Test
    void homeListsNoModelOnAnEmptyDatabase() throws Exception {
        JsonNode home = run("USER=manager", PROCESSUS + "HOME");
        assertEquals("HOME", home.path("screen").asText(), home.toString());
        assertEquals("Gestion des inscriptions", home.path("title").asText());
        assertEquals(0, home.path("infoBean").path("HOME_MODEL").path("models").size());
    }

    @Test
    void homeRefusesAnonymousVisitorsAndUsersWithoutPermission() throws Exception {
        JsonNode anonymous = run(PROCESSUS + "HOME");
        assertEquals("ErreurUtilisateurNonAuthentifie", anonymous.path("exception").asText(), anonymous.toString());
        JsonNode editor = run("USER=editor", PROCESSUS + "HOME");
        assertEquals("ErreurActionNonAutorisee", editor.path("exception").asText(), editor.toString());
        assertTrue(editor.path("screen").isMissingNode());
    }
}
