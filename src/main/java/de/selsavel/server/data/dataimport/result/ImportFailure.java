package de.selsavel.server.data.dataimport.result;

import java.util.Objects;

/**
 * Failed import result: holds the validation that failed and no value.
 */
public class ImportFailure<TSuccess, TFailure extends ImportValidation> extends ImportResult<TSuccess, TFailure> {

    private final TFailure error;

    /**
     * A null error is rejected with NullPointerException, so getError never returns null.
     */
    public ImportFailure(TFailure error) {
        this.error = Objects.requireNonNull(error);
    }

    @Override
    public boolean isFailure() {
        return true;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public TSuccess getValue() {
        // A failure never has a value, so asking for one always throws.
        throw new FailedResultHasNoValueException();
    }

    @Override
    public TFailure getError() {
        return error;
    }

    /**
     * A failure skips the success callback and returns itself, so calls can be chained.
     */
    @Override
    public ImportResult<TSuccess, TFailure> onSuccess(Runnable function) {
        return this;
    }

    /**
     * The callback runs exactly once, and this same instance is returned.
     */
    @Override
    public ImportResult<TSuccess, TFailure> onFailure(Runnable function) {
        function.run();
        return this;
    }
}
