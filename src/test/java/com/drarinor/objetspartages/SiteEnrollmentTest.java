/*
 * Drives the site's enrollment form as a visitor would. Before each test, content 1 gets an open
 * enrollment: 5 places, at most 3 per person, no login needed, and a sender address for the mails.
 * Tests open the form (screen ENROLLMENT) or submit it. A submission leads to CONFIRMATION, or
 * back to ENROLLMENT with errors. The tests then check the stored rows and the mail files in the
 * outbox. The database is fresh for each test, so places taken in one test never count against
 * another.
 */
package com.drarinor.objetspartages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Site: a visitor opens the enrollment form of a content and submits it.
 */
class SiteEnrollmentTest extends HostRequests {

    /**
     * Tests rewrite this text with replace() to switch activity or login, so the substrings
     * "active=1" and "authenticated=0" must stay exactly as written.
     */
    private static final String OPEN = "enrollment_action_configuration.active=1&enrollment_action_configuration.available_places=5"
        + "&enrollment_action_configuration.max_places_per_user=3&enrollment_action_configuration.authenticated=0";

    @BeforeEach
    void enrollmentOnTheFirstContent() throws Exception {
        saveModel(1, OPEN + "&enrollment_action_mailing_configuration.email=events@example.org");
    }

    @Test
    void formIsPreparedAndPrefilledFromTheSignedInUser() throws Exception {
        // Signed in as "visitor", the form is prefilled from that user's account. The view model
        // carries the title, the per-user maximum of 3 and model id 1.
        JsonNode form = run("USER=visitor", PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=1");
        assertEquals("ENROLLMENT", form.path("screen").asText(), form.toString());
        JsonNode viewModel = form.path("infoBean").path("REGISTRATION_VIEW_MODEL");
        assertEquals("Atelier cuisine", viewModel.path("enrollmentTitle").asText());
        assertEquals(3, viewModel.path("maxPlaces").asInt());
        assertEquals(1, viewModel.path("currentModel").path("id").asInt());
        assertEquals("Garnier", form.path("infoBean").path("simple_enrollment_registration_data.last_name").asText());
        assertEquals("lea.garnier@example.org", form.path("infoBean").path("simple_enrollment_registration_data.email").asText());
    }

    @Test
    void submissionIsBookedStoredAndMailed() throws Exception {
        JsonNode confirmation = submit(1, 1, "Dupont", 2);
        assertEquals("CONFIRMATION", confirmation.path("screen").asText(), confirmation.toString());
        assertEquals("Votre demande d'inscription a bien été enregistrée.", confirmation.path("infoBean").path("MESSAGE_CONFIRMATION").asText());
        // After confirming, the visitor is sent back to the content's public page.
        assertEquals("http://localhost:8080/actualite/ATELIER-CUISINE.html", confirmation.path("infoBean").path("URL_REDIRECT").asText());
        // The registration keeps its data as JSON. JSON_VALUE checks the BOOKED state, and
        // JSON_EXISTS checks that a mailing section was stored with it.
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION WHERE MODEL_ID = 1 AND JSON_VALUE(DATA, '$.enrollmentAction.state') = 'BOOKED'"
            + " AND JSON_EXISTS(DATA, '$.enrollmentActionMailing')"));
        assertEquals(1, count("SELECT COUNT(*) FROM ENROLLMENT WHERE MODEL_ID = 1 AND NAME = 'Jean' AND LAST_NAME = 'Dupont'"
            + " AND EMAIL = 'dupont@example.org' AND NUMBER_OF_PLACES = 2"));
        // A single mail goes from the configured sender to the visitor's email, with the content
        // title in its subject.
        assertEquals(1, mails().length);
        MimeMessage mail = mail(mails()[0]);
        assertEquals("events@example.org", mail.getFrom()[0].toString());
        assertEquals("dupont@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Votre inscription à « Atelier cuisine » est enregistrée", mail.getSubject());

        submit(1, 1, "Martin", 1);
        assertEquals(2, count("SELECT COUNT(*) FROM ENROLLMENT WHERE MODEL_ID = 1"));

        // Model 2 has no mailing email, so its mail comes from the default sender. It is index 2,
        // the third file in name order after the two earlier mails.
        saveModel(2, OPEN);
        submit(2, 2, "Petit", 1);
        assertEquals("webmaster@example.org", mail(mails()[2]).getFrom()[0].toString());
    }

    @Test
    void placesLeftBoundTheRequestUnlessUnlimited() throws Exception {
        submit(1, 1, "Dupont", 2);
        // After 2 of 5 places are taken, 3 remain. A request for 4 is refused with that number in
        // the message, the form is shown again and nothing is stored. A request for exactly 3 then
        // succeeds.
        JsonNode refused = submit(1, 1, "Martin", 4);
        assertEquals("ENROLLMENT", refused.path("screen").asText());
        assertEquals("Le nombre de places demandé dépasse le nombre de places restantes (3).", refused.path("errors").path(0).asText());
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION"));
        assertEquals("CONFIRMATION", submit(1, 1, "Martin", 3).path("screen").asText());

        // Model 2 sets no available places, so the total is unlimited. Two requests of 40 both
        // pass, each under the per-user cap of 50, even though they add up to 80.
        saveModel(2, "enrollment_action_configuration.active=1&enrollment_action_configuration.max_places_per_user=50");
        assertEquals("CONFIRMATION", submit(2, 2, "Bernard", 40).path("screen").asText());
        assertEquals("CONFIRMATION", submit(2, 2, "Petit", 40).path("screen").asText());
    }

    @Test
    void formIsClosedOrAsksForLogin() throws Exception {
        String closed = "Les inscriptions sont fermées.";
        // The form is closed in each of these cases: content 2 has no model, the id is not a
        // number, the id is missing, the model is inactive, and the end date has passed.
        assertEquals(closed, run(PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=2").path("errors").path(0).asText());
        assertEquals(closed, run(PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=abc").path("errors").path(0).asText());
        assertEquals(closed, run(PROCESSUS + "ENROLLMENT").path("errors").path(0).asText());
        saveModel(1, "MODEL_ID=1&" + OPEN.replace("active=1", "active=0"));
        assertEquals(closed, run(PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=1").path("errors").path(0).asText());
        saveModel(1, "MODEL_ID=1&" + OPEN + "&enrollment_action_configuration.end_date=01/01/2020");
        assertEquals(closed, run(PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=1").path("errors").path(0).asText());

        // When login is required, an anonymous request gets the LOGIN screen with a redirect back
        // to the same form URL. A signed-in user gets the form itself.
        saveModel(1, "MODEL_ID=1&" + OPEN.replace("authenticated=0", "authenticated=1"));
        JsonNode login = run(PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=1");
        assertEquals("LOGIN", login.path("screen").asText());
        assertEquals("/servlet/com.jsbsoft.jtf.core.SG?EXT=enrollment&PROC=INPUT_ENROLLMENT_FRONT&ACTION=ENROLLMENT&ENROLLMENT_ID_META=1",
            login.path("redirect").asText());
        assertEquals("ENROLLMENT", run("USER=visitor", PROCESSUS + "ENROLLMENT&ENROLLMENT_ID_META=1").path("screen").asText());
    }
}
