/*
 * Models the outcome of an import step as either a success that may carry a value or a failure
 * that carries an ImportValidation. The static factories pick the subclass from the validation's
 * isValid. onSuccess and onFailure let callers chain callbacks on whichever case occurred.
 */
package de.selsavel.server.data.dataimport.result;

public abstract class ImportResult<TSuccess, TFailure extends ImportValidation> {

    public static <TSuccess, TFailure extends ImportValidation> ImportResult<TSuccess, TFailure> withValue(TSuccess value) {
        return new ImportSuccess<>(value);
    }

    /**
     * A valid validation gives a success with no value, so getValue on it throws. An invalid one
     * becomes a failure.
     */
    public static <TSuccess, TFailure extends ImportValidation> ImportResult<TSuccess, TFailure> withValidation(TFailure validation) {
        if (validation.isValid()) {
            return withoutValue();
        } else {
            return new ImportFailure<>(validation);
        }
    }

    public static <TSuccess, TFailure extends ImportValidation> ImportResult<TSuccess, TFailure> withValueOrError(TSuccess value, TFailure validation) {
        if (validation.isValid()) {
            return withValue(value);
        } else {
            return new ImportFailure<>(validation);
        }
    }

    public static <TSuccess, TFailure extends ImportValidation> ImportResult<TSuccess, TFailure> withoutValue() {
        return new ImportSuccess<>(null);
    }

    public abstract ImportResult<TSuccess, TFailure> onSuccess(Runnable function);

    public abstract ImportResult<TSuccess, TFailure> onFailure(Runnable function);

    public abstract boolean isFailure();

    public abstract boolean isSuccess();

    public abstract TSuccess getValue();

    public abstract TFailure getError();
}
