/** Stand-in for the maker's Access client library (org.jalrenor.access.common): token subjects, "<service id>/users/<name>" for users, the bare service id for services. */
package org.jalrenor.access.common;

import java.util.Optional;

public final class SubjectFQN {
    public static final String USERS = "/users/";

    private SubjectFQN() {
    }

    /** The user name of a user subject, empty for any other subject. */
    public static Optional<String> tryExtractUsername(String subject) {
        int at = subject == null ? -1 : subject.indexOf(USERS);
        return at > 0 && at + USERS.length() < subject.length()
                ? Optional.of(subject.substring(at + USERS.length())) : Optional.empty();
    }
}
