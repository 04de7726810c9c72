package de.selsavel.server.tools;

import com.vaadin.ui.UI;

import de.selsavel.server.AbstractSelsavelUI;

import java.util.Optional;

import org.slf4j.LoggerFactory;

import tools.UiTools;

@Deprecated(forRemoval = true)
public class Localizer {

    /**
     * See {@link UiTools#text(I18NProvider, Locale, String, Object...)}
     */
    public static String text(String id, Object... params) {
        // A null UI makes getSelsavelUI fall back to the current UI; if that is also null this call
        // throws a NullPointerException after the error is logged.
        AbstractSelsavelUI selsavelUI = getSelsavelUI(null);
        return UiTools.text(selsavelUI.getI18nProvider(), selsavelUI.getLocale(), id, params);
    }

    /**
     * See {@link UiTools#text(I18NProvider, Locale, String, Object...)}
     */
    public static String text(UI ui, String id, Object... params) {
        AbstractSelsavelUI selsavelUI = getSelsavelUI(ui);
        return UiTools.text(selsavelUI.getI18nProvider(), selsavelUI.getLocale(), id, params);
    }

    /**
     * Returns {@link AbstractSelsavelUI} object of UI. The UI will either be
     * taken from the parameter or, if that is null, from the current UI.
     *
     * @param oUi the UI to use, may be null
     * @return the UI as {@link AbstractSelsavelUI}, or null if none is available
     */
    private static AbstractSelsavelUI getSelsavelUI(UI oUi) {
        // An explicit UI always wins over UI.getCurrent(), which is only consulted when oUi is
        // null.
        UI ui = Optional.ofNullable(oUi).orElse(UI.getCurrent());
        if (ui == null) {
            LoggerFactory.getLogger(Localizer.class).error("Current UI is null!");
        }
        // The cast throws ClassCastException if the UI is not an AbstractSelsavelUI; null passes
        // through the cast unchanged.
        return (AbstractSelsavelUI) ui;
    }
}
