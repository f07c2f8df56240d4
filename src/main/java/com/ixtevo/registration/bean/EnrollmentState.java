package com.ixtevo.registration.bean;

/**
 * États d'une inscription : réservée, confirmée ou annulée.
 */
public enum EnrollmentState {
    BOOKED, CONFIRMED, CANCELED
}
