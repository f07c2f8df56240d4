package com.drarinor.utils.json;

/**
 * Stand-in for the CMS (host): names of the JSON and form fields.
 */
public final class NamingStrategyHelper {

    private NamingStrategyHelper() {
    }

    /**
     * camelCase to lower snake case, each dotted part on its own:
     * "EnrollmentActionConfiguration.startDate" gives "enrollment_action_configuration.start_date".
     */
    public static String translateUppercaseToUnderscore(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(name.length() + 8);
        char previous = '.';
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c) && previous != '.' && previous != '_') {
                result.append('_');
            }
            result.append(Character.toLowerCase(c));
            previous = c;
        }
        return result.toString();
    }
}
