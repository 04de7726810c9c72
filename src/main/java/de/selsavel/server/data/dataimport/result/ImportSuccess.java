/*
 * Represents the success case: isSuccess is true, onSuccess runs its callback, onFailure does
 * nothing, and both return this so calls can be chained.
 */
package de.selsavel.server.data.dataimport.result;

import java.util.Optional;

public class ImportSuccess<TSuccess, TFailure extends ImportValidation> extends ImportResult<TSuccess, TFailure> {

    /**
     * A null value is stored as an empty Optional, so results from withoutValue make getValue
     * throw NullPointerException instead of returning null.
     */
    private final Optional<TSuccess> value;

    public ImportSuccess(TSuccess value) {
        this.value = Optional.ofNullable(value);
    }

    @Override
    public boolean isFailure() {
        return false;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public TSuccess getValue() {
        if (value.isPresent()) {
            return value.get();
        } else {
            throw new NullPointerException("The value of ImportResult is null!");
        }
    }

    @Override
    public TFailure getError() {
        // A success never holds a validation, so asking for one always throws.
        throw new SuccessfulResultHasNoErrorException();
    }

    @Override
    public ImportResult<TSuccess, TFailure> onSuccess(Runnable function) {
        function.run();
        return this;
    }

    @Override
    public ImportResult<TSuccess, TFailure> onFailure(Runnable function) {
        return this;
    }
}
