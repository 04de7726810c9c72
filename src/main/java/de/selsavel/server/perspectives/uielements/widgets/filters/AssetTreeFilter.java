package de.selsavel.server.perspectives.uielements.widgets.filters;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.function.Predicate;

/**
 * A predicate over assets that the tree widget can switch on only when canBeEnabled allows it.
 */
public interface AssetTreeFilter extends Predicate<AssetEntity> {

    /**
     * Returns true, if the filter can be enabled, because some conditions are met and it make sense to activate the
     * filter. Implementation has to ensure a fast performance to not affect ui behavior.
     */
    public boolean canBeEnabled();
}
