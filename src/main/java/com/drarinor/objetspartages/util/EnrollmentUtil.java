/*
 * Static helpers that bind property and message lookups to the extension id "enrollment". They
 * also turn an enrollment state's enum name into its label or action message.
 */
package com.drarinor.objetspartages.util;

import com.ixtevo.registration.bean.EnrollmentState;
import com.calrafen.core.config.MessageHelper;
import com.calrafen.core.config.PropertyHelper;

import java.util.Date;
import java.util.Locale;

public class EnrollmentUtil {

    public static final String ID_EXTENSION = "enrollment";

    public static String getProperty(final String key) {
        return PropertyHelper.getProperty(ID_EXTENSION, key);
    }

    public static String getMessage(final String key) {
        return MessageHelper.getMessage(ID_EXTENSION, key);
    }

    public static String getMessage(final String key, final Locale locale) {
        return MessageHelper.getMessage(ID_EXTENSION, locale, key);
    }

    public static String getDisplayableState(final EnrollmentState state) {
        // A state named X reads the key "BO.ENROLLMENT.STATE.X".
        return getMessage(String.format("BO.ENROLLMENT.STATE.%s", state.name()));
    }

    public static String getStateAction(final EnrollmentState state) {
        // A state named X reads the key "BO.ENROLLMENT.STATE.ACTION.X".
        return getMessage(String.format("BO.ENROLLMENT.STATE.ACTION.%s", state.name()));
    }

    /**
     * True when either date is missing or the start is strictly earlier; equal dates give false.
     */
    public static boolean isDateInputValid(Date startDate, Date endDate) {
        return startDate == null || endDate == null || startDate.before(endDate);
    }
}
