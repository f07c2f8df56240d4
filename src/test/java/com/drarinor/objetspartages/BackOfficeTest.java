/*
 * Integration tests driving the back-office actions of the registration process through
 * HostRequests, mostly as the manager, then checking the returned JSON, row counts read by SQL and
 * the mails captured so far. Most tests first save a model with saveModel and book places with
 * submit, whose last argument is the place count. The assertions expect identifiers to start at 1
 * in each test and follow submission order, and content 1 to be titled "Atelier cuisine".
 */
package com.drarinor.objetspartages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Back-office actions of EnrollmentRegistrationProcessus, run through the host's start as the manager.
 */
class BackOfficeTest extends HostRequests {

    /**
     * Form fields for an open model with 5 places in all, at most 3 per registrant, and a sender
     * address that the home and mail tests check against.
     */
    private static final String CONFIGURATION = "enrollment_action_configuration.active=1&enrollment_action_configuration.available_places=5"
        + "&enrollment_action_configuration.max_places_per_user=3&enrollment_action_mailing_configuration.email=events@example.org";

    /**
     * Runs one action of the process as the manager; PROCESSUS is the action prefix inherited from
     * HostRequests.
     */
    private static JsonNode manager(String action) throws Exception {
        return run("USER=manager", PROCESSUS + action);
    }

    @Test
    void homeListsNoModelOnAnEmptyDatabase() throws Exception {
        JsonNode home = manager("HOME");
        assertEquals("HOME", home.path("screen").asText(), home.toString());
        assertEquals("Gestion des inscriptions", home.path("title").asText());
        // A missing node also has size 0, so this checks that no model is listed, not that the
        // array exists.
        assertEquals(0, home.path("infoBean").path("HOME_MODEL").path("models").size());
    }

    @Test
    void everyActionIsRefusedToAnonymousVisitorsAndUsersWithoutPermission() throws Exception {
        // Without a USER the host refuses before any action runs, which checks authentication
        // apart from permission.
        JsonNode anonymous = run(PROCESSUS + "HOME");
        assertEquals("ErreurUtilisateurNonAuthentifie", anonymous.path("exception").asText(), anonymous.toString());
        // A model and one booking are created first, so each refused action has real rows it could
        // change if the permission check were missed.
        saveModel(1, CONFIGURATION);
        submit(1, 1, "Dupont", 1);
        // Each action carries valid parameters, so a refusal can only come from the editor lacking
        // the permission.
        for (String action : new String[] {"HOME", "LIST&MODEL_ID=1", "DETAILS&ENROLLMENT_ID=1", "CHANGE_STATE&ENROLLMENT_ID=1&LIST_STATE=CANCELED",
            "DELETE&ENROLLMENT_ID=1", "PURGE&MODEL_ID=1", "DELETE_MODEL&MODEL_ID=1", "MAIL&MODEL_ID=1", "MAIL_SEND&MODEL_ID=1&MAIL_SUBJECT=Hello"}) {
            JsonNode editor = run("USER=editor", PROCESSUS + action);
            assertEquals("ErreurActionNonAutorisee", editor.path("exception").asText(), action);
        }
        // Nothing changed: the booking is still BOOKED, the model remains, and the single mail
        // shows that no refused action sent one.
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION WHERE JSON_VALUE(DATA, '$.enrollmentAction.state') = 'BOOKED'"));
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION_MODEL"));
        assertEquals(1, mails().length);
    }

    @Test
    void homeCountsRegistrationsAndPlacesWithoutTheCanceledOnes() throws Exception {
        // Model 1: Dupont books 2 places and Martin 1, then Martin is canceled, leaving 1
        // registration holding 2 places.
        saveModel(1, CONFIGURATION);
        submit(1, 1, "Dupont", 2);
        submit(1, 1, "Martin", 1);
        manager("CHANGE_STATE&ENROLLMENT_ID=2&LIST_STATE=CANCELED");
        // Model 2 has no place total and a cap of 2 per user.
        saveModel(2, "enrollment_action_configuration.active=1&enrollment_action_configuration.max_places_per_user=2");
        // Anonymous submission with no place count, allowed because model 2 does not require
        // authentication.
        run(PROCESSUS + "SUBMIT_ENROLLMENT&MODEL_ID=2&simple_enrollment_registration_data.meta_id=2&simple_enrollment_registration_data.name=Anne");

        JsonNode models = manager("HOME").path("infoBean").path("HOME_MODEL").path("models");
        // The assertions expect model 1 listed first.
        assertEquals(2, models.size());
        JsonNode first = models.path(0);
        assertEquals("Atelier cuisine", first.path("title").asText());
        assertEquals("Ouvertes", first.path("active").asText());
        assertEquals("1", first.path("number").asText());
        assertEquals("2", first.path("totalReserved").asText());
        assertEquals("5", first.path("maxNumber").asText());
        assertEquals("3", first.path("numberPerUser").asText());
        assertEquals("events@example.org", first.path("email").asText());
        // The link opens content 1's edit screen with SOUS_ONGLET=plugins.
        assertEquals("/servlet/com.jsbsoft.jtf.core.SG?PROC=SAISIE_ACTUALITE&ACTION=MODIFIER&ID_FICHE=1&SOUS_ONGLET=plugins", first.path("objectLink").asText());
        // No available_places in model 2's form gives "Illimité" instead of a number.
        assertEquals("Illimité", models.path(1).path("maxNumber").asText());
        assertEquals("1", models.path(1).path("totalReserved").asText());

        // Bernard's 3 places bring model 1 to 2 + 3 = 5 of 5, so its status turns to "Fermées"
        // although active is still set.
        submit(1, 1, "Bernard", 3);
        assertEquals("Fermées", manager("HOME").path("infoBean").path("HOME_MODEL").path("models").path(0).path("active").asText());
    }

    @Test
    void listShowsEachRegistrationWithItsModerationStates() throws Exception {
        saveModel(1, CONFIGURATION);
        submit(1, 1, "Dupont", 2);
        JsonNode list = manager("LIST&MODEL_ID=1");
        assertEquals("LIST", list.path("screen").asText());
        assertEquals("Inscriptions : Atelier cuisine", list.path("title").asText());
        JsonNode view = list.path("infoBean").path("LIST_MODEL").path("models").path(0);
        assertEquals("Dupont Jean", view.path("name").asText());
        assertEquals(2, view.path("numberOfPlaces").asInt());
        // Preformatted text: two digits, two digits and a four-digit year.
        assertTrue(view.path("creationDate").asText().matches("\\d\\d/\\d\\d/\\d{4}"));
        assertEquals("BOOKED", view.path("state").asText());
        // data keeps the submitted form keys, prefix included.
        assertEquals("dupont@example.org", view.path("data").path("simple_enrollment_registration_data.email").asText());
        // The enum has three states, so a booked registration offers the other two.
        assertEquals(2, view.path("availableStates").size());
        manager("CHANGE_STATE&ENROLLMENT_ID=1&LIST_STATE=CONFIRMED");
        // After confirming, cancellation is still offered, labelled "Annuler".
        assertEquals("Annuler", manager("LIST&MODEL_ID=1").path("infoBean").path("LIST_MODEL").path("models").path(0)
            .path("availableStates").path("CANCELED").asText());
    }

    @Test
    void stateChangesAreMailedAndKeptInTheHistoryUntilCanceled() throws Exception {
        saveModel(1, CONFIGURATION);
        submit(1, 1, "Dupont", 2);
        // A successful change returns to the list screen.
        assertEquals("LIST", manager("CHANGE_STATE&ENROLLMENT_ID=1&LIST_STATE=CONFIRMED").path("screen").asText());
        // The history is ordered by its date, which the database driver stores to the second.
        Thread.sleep(1000);
        // The reason travels in REFUSAL_REASON and is expected in the cancellation mail body.
        manager("CHANGE_STATE&ENROLLMENT_ID=1&LIST_STATE=CANCELED&REFUSAL_REASON=Atelier+complet");
        assertEquals(1, count("SELECT COUNT(*) FROM REGISTRATION WHERE JSON_VALUE(DATA, '$.enrollmentAction.state') = 'CANCELED'"));
        // Two changes give two history rows; mails are the booking mail plus one per change, three
        // in all with the cancellation last.
        assertEquals(2, count("SELECT COUNT(*) FROM ENROLLMENT_STATE_HISTORY WHERE REGISTRATION_ID = 1"));
        assertEquals(3, mails().length);
        MimeMessage canceled = mail(mails()[2]);
        assertEquals("Votre inscription à « Atelier cuisine » est annulée", canceled.getSubject());
        assertTrue(canceled.getContent().toString().contains("Atelier complet"));

        // A canceled registration is final: the change is refused with an error message and writes
        // no history row, so the total stays 2.
        JsonNode refused = manager("CHANGE_STATE&ENROLLMENT_ID=1&LIST_STATE=CONFIRMED");
        assertEquals("L'état d'une inscription annulée ne peut plus être modifié.", refused.path("errors").path(0).asText());
        assertEquals(2, count("SELECT COUNT(*) FROM ENROLLMENT_STATE_HISTORY"));

        JsonNode details = manager("DETAILS&ENROLLMENT_ID=1");
        assertEquals("DETAILS", details.path("screen").asText());
        JsonNode history = details.path("infoBean").path("DETAILS_MODEL").path("history");
        // Newest first: the cancellation line, naming the acting user, comes before the
        // confirmation.
        assertTrue(history.path(0).asText().matches("Annulée le .* par manager"), history.toString());
        assertTrue(history.path(1).asText().startsWith("Confirmée le "));
    }

    @Test
    void deletePurgeAndDeleteModelRemoveTheirRows() throws Exception {
        saveModel(1, CONFIGURATION);
        submit(1, 1, "Dupont", 1);
        submit(1, 1, "Martin", 1);
        submit(1, 1, "Bernard", 1);
        // Removes both the registration and its enrollment row, leaving the other two bookings.
        manager("DELETE&ENROLLMENT_ID=1&MODEL_ID=1");
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION WHERE ID_REGISTRATION = 1"));
        assertEquals(0, count("SELECT COUNT(*) FROM ENROLLMENT WHERE REGISTRATION_ID = 1"));
        assertEquals(2, count("SELECT COUNT(*) FROM ENROLLMENT"));

        // Adding the two counts checks that both tables are empty after the purge.
        manager("PURGE&MODEL_ID=1");
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION") + count("SELECT COUNT(*) FROM ENROLLMENT"));

        // A fresh booking shows DELETE_MODEL also removes registrations, along with the model and
        // its link to the content.
        submit(1, 1, "Petit", 1);
        JsonNode home = manager("DELETE_MODEL&MODEL_ID=1");
        assertEquals("HOME", home.path("screen").asText());
        assertEquals(0, home.path("infoBean").path("HOME_MODEL").path("models").size());
        assertEquals(0, count("SELECT COUNT(*) FROM REGISTRATION_MODEL") + count("SELECT COUNT(*) FROM ENROLLMENT_MODEL_META")
            + count("SELECT COUNT(*) FROM REGISTRATION"));
    }

    @Test
    void mailGoesOnceToEachActiveRegistrantAndToTheSender() throws Exception {
        saveModel(1, CONFIGURATION);
        // Dupont books twice and Martin, registration 3, is canceled, so only Dupont's address is
        // still active.
        submit(1, 1, "Dupont", 1);
        submit(1, 1, "Dupont", 1);
        submit(1, 1, "Martin", 1);
        manager("CHANGE_STATE&ENROLLMENT_ID=3&LIST_STATE=CANCELED");
        JsonNode form = manager("MAIL&MODEL_ID=1");
        assertEquals("MAIL", form.path("screen").asText());
        // Each active address appears once, so Dupont's two bookings give one address and Martin
        // is left out.
        assertEquals("dupont@example.org", form.path("infoBean").path("MAIL_MODEL").path("emails").asText());

        int before = mails().length;
        manager("MAIL_SEND&MODEL_ID=1&MAIL_SUBJECT=Rappel&MAIL_MESSAGE=A+demain");
        String[] mails = mails();
        // One mail per distinct active address plus one to the sender: 1 + 1 = 2.
        assertEquals(before + 2, mails.length);
        assertEquals("dupont@example.org", mail(mails[before]).getAllRecipients()[0].toString());
        // The sender's copy comes after the registrant mails and keeps the typed subject.
        assertEquals("events@example.org", mail(mails[before + 1]).getAllRecipients()[0].toString());
        assertEquals("Rappel", mail(mails[before + 1]).getSubject());
    }
}
