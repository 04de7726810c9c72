/*
 * Turns message ids and enum constants into display text by delegating to the shared
 * ResFolderI18NResourceProvider singleton. The locale is fixed when the object is built, taken
 * either from the current Vaadin UI or from the caller.
 */
package de.selsavel.server;

import com.jain.addon.resource.I18NProvider;
import com.vaadin.ui.UI;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;
import de.selsavel.tools.Translator;

import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiTranslator implements Translator {

    protected I18NProvider i18nprovider = ResFolderI18NResourceProvider.instance();

    private final Locale locale; // NOSONAR

    private static Logger logger = LoggerFactory.getLogger(UiTranslator.class);

    public UiTranslator() { //NOSONAR
        // Outside a UI thread the locale stays null, and the provider then falls back to its
        // default English properties.
        if (UI.getCurrent() == null) {
            locale = null;
            logger.error("no UI set, locale cannot be found");
            return;
        }
        locale = UI.getCurrent().getLocale();
    }

    public UiTranslator(Locale loc) {
        Objects.requireNonNull(loc);
        locale = loc;
    }

    @Override
    public String text(String id, Object... params) {
        return i18nprovider.getText(locale, id, params);
    }

    @Override
    public String text(Enum<?> val, Object... params) {
        // The enum's id from EnumUtil is then looked up like any string id.
        return text(EnumUtil.getId(val), params);
    }
}
