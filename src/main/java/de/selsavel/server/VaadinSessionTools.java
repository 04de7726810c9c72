package de.selsavel.server;

import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;

import java.util.Objects;
import java.util.Optional;

public class VaadinSessionTools {

    public static Optional<String> getSessionId(VaadinSession session) {
        // The id is read from the wrapped HTTP session, whereas the username below is stored on
        // the Vaadin session; the two are separate attribute stores.
        return getSessionAttribute(session.getSession(), "session.id");
    }

    public static Optional<String> getSessionUsername(VaadinSession baseSession) {
        return getSessionAttribute(baseSession, "session.user.name");
    }

    public static void setSessionUsername(VaadinSession baseSession, String userName) {
        setSessionAttribute(baseSession, "session.user.name", userName);
    }
    /**
     * tries to retrieve the attribute keyed by the provided String in the provided session.
     * Returns empty Optional if either the session is null or no such attribute is set.
     * Throws NPE if key is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getSessionAttribute(WrappedSession session, String key) {
        Objects.requireNonNull(key);
        if (session == null) return Optional.empty();
        // The cast is unchecked; a wrong T fails only where the caller uses the value.
        return Optional.ofNullable((T) session.getAttribute(key));
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getSessionAttribute(VaadinSession session, String key) {
        Objects.requireNonNull(key);
        if (session == null) return Optional.empty();
        return Optional.ofNullable((T) session.getAttribute(key));
    }

    public static <T> Optional<T> getSessionAttribute(String key) {
        // Fails with a NullPointerException when called outside a request, where no current Vaadin
        // session exists.
        return getSessionAttribute(VaadinSession.getCurrent().getSession(), key);
    }

    /**
     * Returns whether or not the operation was successful.
     * Returns false if the session is null.
     */
    public static boolean setSessionAttribute(WrappedSession session, String key, Object value) {
        Objects.requireNonNull(key);
        if (session == null) return false;
        // Setting a null value is passed straight through to the session.
        session.setAttribute(key, value);
        return true;
    }

    public static boolean setSessionAttribute(VaadinSession session, String key, Object value) {
        Objects.requireNonNull(key);
        if (session == null) return false;
        session.setAttribute(key, value);
        return true;
    }
}
