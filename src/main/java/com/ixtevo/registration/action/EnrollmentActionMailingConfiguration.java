/*
 * Mutable settings for enrollment mails: a sender address and name, a subject and a message body,
 * all plain strings with no checks.
 */
package com.ixtevo.registration.action;

/**
 * Configuration de l'action d'envoi des mails : expéditeur, objet et contenu du message.
 */
public class EnrollmentActionMailingConfiguration implements ActionConfiguration {

    /**
     * The back-office mail test expects each group mail to also send one copy to this address.
     */
    private String email;

    private String name;

    private String subject;

    private String content;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
