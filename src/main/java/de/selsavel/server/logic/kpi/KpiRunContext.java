/*
 * Holds the calculators of one KPI run, keyed by id, together with this run's own copy of the
 * parameter values, and computes results on demand. A caller sets parameters, calls initialize,
 * then asks getResult for an id. getResult orders that calculator's dependency graph into levels,
 * runs each level in batches on a parallel stream, and then computes the requested value. Every
 * result is published through the calculator's CompletableFuture. The shared resultsInWork set
 * records which ids some thread has claimed, so a second thread asking for a claimed id waits on
 * that future instead of calculating again. setParameter discards all results and requires
 * initialize to be called again.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.tools.DebugTools;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The map's insertion order is the order in which initialize, reset and isCurrentlyRunning visit
 * the calculators.
 */
public class KpiRunContext extends LinkedHashMap<String, KpiValueCalculator<?,?>> {

	private static final long serialVersionUID = 5693993803078646226L;
	private final KpiEnvironment kpiEnvironment;
	private final Map<String, ParameterValue> mapParameters = new LinkedHashMap<>();
	private static final Logger logger = LoggerFactory.getLogger(KpiRunContext.class);
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Ids claimed since the last reset; the thread that adds an id is responsible for completing
	 * its future, and every other thread waits on that future.
	 */
	private Set<String> resultsInWork = Collections.synchronizedSet(new HashSet<>());
	public static final long DEFAULT_PREPARATION_TIMEOUT_SECONDS = 100L;
	private static final int DEFAULT_CALCULATOR_MAX_THREADS = 4;
	/**
	 * Bounds how long getResult waits for a result another thread has claimed; it does not limit
	 * the thread doing the calculation.
	 */
	private long preparationTimeoutSeconds = DEFAULT_PREPARATION_TIMEOUT_SECONDS;

	/**
	 * Largest number of same-level calculators put into one parallel batch;
	 * setCalculatorMaxThreads keeps it at 1 or more.
	 */
	private int calculatorMaxThreads = DEFAULT_CALCULATOR_MAX_THREADS;

	public KpiRunContext(KpiEnvironment kpiEnvironment) {
		this.kpiEnvironment = kpiEnvironment;
		// Each default is copied with the ParameterValue copy constructor, so setParameter changes
		// only this context's copy; the value object itself is shared with the default.
		kpiEnvironment.getDefaults().values().stream().map(ParameterValue::new).forEach(p -> mapParameters.put(p.getId(), p));
	}

	/**
	 * The cast is unchecked, so a wrong T or C only fails later where the value is used; an
	 * unknown name throws instead of returning null.
	 */
	@SuppressWarnings("unchecked")
	public <T, C> KpiValueCalculator<T, C> getCalculator(String name) {
		if (!containsKey(name)) {
			throw new IllegalArgumentException("<" + name + "> not found in KpiRunContext!");
		}
		return (KpiValueCalculator<T, C>) get(name);
	}

	@SuppressWarnings("unchecked")
	public <T, C> T getResult(String calcId) throws CalculatorException {
		// initialize must have run since construction or since the last setParameter, which clears
		// this flag.
		if (!initialized.get()) {
			throw new CalculatorException(String.format("runcontext was not initialized when accessing <%s>", calcId));
		}
		logger.debug("getResult {}", calcId);

		Objects.requireNonNull(calcId);

		// Ids that are not calculators fall back to parameters; an id that is neither is logged
		// and yields null rather than an exception.
		if (!containsKey(calcId)) {
			if (containsParameter(calcId)) {
				return getParameter(calcId);
			} else {
				logger.error("kpi {} not found!", calcId);
				return null;
			}
		}

		// The check and the claim happen in one block on the set's own monitor, which is the lock
		// the synchronized set uses, so exactly one thread claims each id.
		boolean inWork = true;
		synchronized (resultsInWork) {
			if (!resultsInWork.contains(calcId)) {
				inWork = false;
				resultsInWork.add(calcId);
			}
		}

		// Another thread owns this id, so this thread waits for its future up to
		// preparationTimeoutSeconds; a failure or timeout becomes a CalculatorException, while a
		// future cancelled by terminate throws the unchecked CancellationException.
		if (inWork) {
			try {
				return (T) get(calcId).getResultFuture().get(preparationTimeoutSeconds, TimeUnit.SECONDS);
			} catch (ExecutionException | TimeoutException e) {
				throw new CalculatorException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CalculatorException(e);
			}
		}
		LinkedList<Map.Entry<String, Integer>> todo = new LinkedList<>();
		// resolveDependencies throws CalculatorConfigurationException on a cycle before any
		// dependency is claimed.
		final LinkedHashMap<String, Integer> sortedDeps = resolveDependencies(calcId);

		synchronized (resultsInWork) {
			sortedDeps.entrySet().stream()
					.filter(depEntry -> !resultsInWork.contains(depEntry.getKey()))
					.forEach(depEntry -> {
						todo.add(depEntry);
						resultsInWork.add(depEntry.getKey());
					});
		}

		LinkedList<Throwable> errors;
		try {
			errors = processToDoList(todo);
		} catch (Throwable error) {
			todo.stream().forEach(dep -> get(dep.getKey()).getResultFuture().completeExceptionally(new CalculatorException("Calculation canceled for previous exception")));
			throw new CalculatorException("Exceptions were thrown in calculator " + calcId, error);
		}

		// All dependencies succeeded, so the requested value is computed on this thread;
		// KpiValueCalculator.getResult already completes the same future, so the following
		// complete leaves it unchanged.
		if (errors.isEmpty()) {
			T result = (T) get(calcId).getResult(this);
			((KpiValueCalculator<T, C>) get(calcId)).getResultFuture().complete(result);
			return result;
		} else {
			get(calcId).getResultFuture().completeExceptionally(new CalculatorException("Exceptions where thrown.", errors.getFirst()));
			// The requested calculator was never run; its future was failed with the first error,
			// and every error is logged before a single exception without a cause is thrown.
			for (Throwable t : errors) {
				logger.error("exception in a plugin:", t);
			}
			throw new CalculatorException("Exceptions were thrown in calculator " + calcId);
		}
	}

	@SuppressWarnings("unchecked")
	private LinkedList<Throwable> processToDoList(LinkedList<Map.Entry<String, Integer>> todo) {
		LinkedList<Throwable> errors = new LinkedList<>();
		LinkedList<Map.Entry<String, Integer>> toProcessNext = new LinkedList<>();
		while (!todo.isEmpty()) {
			toProcessNext.clear();
			Map.Entry<String, Integer> first = todo.removeFirst();
			toProcessNext.add(first);
			// Only entries with the level of the batch's first entry join it, so a batch never
			// mixes levels.
			while (!todo.isEmpty() && todo.peek().getValue().equals(first.getValue()) && toProcessNext.size() < calculatorMaxThreads) {
				toProcessNext.add(todo.remove());
			}
			List<Throwable> depExceptions = toProcessNext.stream()
					.parallel()
					.map(dep -> {
						KpiValueCalculator<?, ?> calc = get(dep.getKey());
						CompletableFuture<Object> depResultFuture = ((KpiValueCalculator<Object, ?>) get(dep.getKey())).getResultFuture();
						// Any Throwable is recorded instead of thrown, so the other calculators of
						// the batch still finish.
						try {
							Object depResult = calc.getResult(this);
							depResultFuture.complete(depResult);
							return null;
						} catch (Throwable e) {
							depResultFuture.completeExceptionally(e);
							return e;
						}
					})
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			if (!depExceptions.isEmpty()) {
				errors.addAll(depExceptions);
				// Later levels may need a failed result, so processing stops after the first batch
				// with errors; their futures are completed exceptionally.
				todo.forEach(dep -> get(dep.getKey()).getResultFuture().completeExceptionally(new CalculatorException("Calculation canceled for previous exception")));
				break; // we do not process something in case of exception's
			}
		}
		return errors;
	}

	/**
	 * Returns calcId and everything it depends on, directly or indirectly, sorted by ascending
	 * level; a calculator without dependencies has level 0, and every other one is 1 above its
	 * highest dependency. For A depending on B and C, and B depending on C, the result is C=0,
	 * B=1, A=2, so each calculator comes after all of its dependencies.
	 */
	protected final LinkedHashMap<String, Integer> resolveDependencies(String calcId) throws CalculatorConfigurationException {
		Map<String, Integer> dependencValues = new HashMap<>();
		int maxValue = resolveDependencyValues(calcId, dependencValues);
		// MAX_VALUE marks a calculator still being resolved, and it reaches the root only if the
		// walk came back to a calculator on its own path. For A depending on B and B depending on
		// A, both stay at MAX_VALUE.
		if (maxValue == Integer.MAX_VALUE) {
			throw new CalculatorConfigurationException("Calculator " + calcId + " has a cyclic dependency");
		}
		LinkedHashMap<String, Integer> result = new LinkedHashMap<>(dependencValues.size());
		dependencValues.entrySet().stream().sorted(Comparator.comparingInt(Map.Entry::getValue)).forEach(e -> result.put(e.getKey(), e.getValue()));
		return result;
	}

	/**
	 * Depth-first walk that stores each visited id's level in dependencLevels; the map also serves
	 * as the visited set, so a shared dependency is resolved only once.
	 */
	private int resolveDependencyValues(String calculatorId, Map<String, Integer> dependencLevels) {
		Integer levelValue = dependencLevels.get(calculatorId);
		if (null == levelValue) {
			// we set first the maximum value so that a cyclic dependency can be easy detected
			dependencLevels.put(calculatorId, Integer.MAX_VALUE);
			levelValue = get(calculatorId).streamDependencies()
					.mapToInt(dep -> resolveDependencyValues(dep, dependencLevels))
					.max().orElse(-1);
			// orElse(-1) makes a leaf's level 0 after the increment; a MAX_VALUE from any
			// dependency is kept and spreads up to every caller on the path.
			if (levelValue < Integer.MAX_VALUE) {
				dependencLevels.put(calculatorId, ++levelValue);
			} // else we keep the value to MAX_VALUE
		}
		return levelValue;
	}

	/**
	 * Unlike getResult, an id that is not a calculator gives empty even when it names a parameter;
	 * a null result also gives empty.
	 */
	public <T> Optional<T> getOptionalResult(String calcId) throws CalculatorException {
		Objects.requireNonNull(calcId);
		if (!containsKey(calcId)) {
			return Optional.empty();
		}
		return Optional.ofNullable(getResult(calcId));
	}

	/**
	 * Clears the initialized flag and every claim, and gives each calculator fresh flags and a new
	 * future, so earlier results are no longer returned.
	 */
	private void resetAllCalculators() {
		initialized.set(false);
		resultsInWork.clear();
		values().forEach(calc -> calc.reset());
	}

	/**
	 * Unknown names throw; the stored value is cast unchecked to the caller's type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		if (!mapParameters.containsKey(name)) {
			throw new IllegalArgumentException("unknown parameter: " + name);
		}
		return (T) mapParameters.get(name).getValue();
	}

	/**
	 * Constants, and nulls for parameters that do not allow them, are rejected before anything
	 * changes.
	 */
	public void setParameter(String name, Object value) {
		// TODO check type of new value if correct
		if (!mapParameters.containsKey(name)) {
			throw new IllegalArgumentException("unknown parameter: " + name);
		} else {
			ParameterValue param = mapParameters.get(name);
			if (param.isConstant()) {
				throw new IllegalStateException("the constant " + name + " cannot be set!");
			}
			if (value == null && !param.isAllowNull()) {
				throw new IllegalStateException("the parameter " + name + " cannot be nulled!");
			}
			// Every calculator is reset before the value changes, so no cached result from the old
			// value survives; initialize must then be called again, which reruns the Parameter
			// preparations with the new values.
			resetAllCalculators();
			param.setValue(value);
		}
	}

	public KpiEnvironment getKpiEnvironment() {
		return kpiEnvironment;
	}

	public KpiRunContext initialize() throws CalculatorConfigurationException {
		logger.debug(DebugTools.entry());
		// getAndSet lets only the first call after construction or a reset initialize the
		// calculators; later calls just return this.
		if (!initialized.getAndSet(true)) {
			for (KpiValueCalculator<?,?> calc: values()) {
				calc.initialize(this);
			}
		}
		logger.debug(DebugTools.exit());
		return this;
	}

	/**
	 * Cancels each calculator's current future, so threads waiting on it in getResult or join fail
	 * with CancellationException; a running plugin is not interrupted, since CompletableFuture
	 * ignores the interrupt flag.
	 */
	public void terminate() {
		for (KpiValueCalculator<?, ?> calculator : values()) {
			try {
				calculator.getResultFuture().cancel(true);
			}
			catch (CancellationException ignored) {
				logger.info("Cancelled calculator {}", calculator.getId());
			}
		}
	}

	public boolean isCurrentlyRunning() {
		boolean isRunning = false;
		for(KpiValueCalculator<?, ?> calculator : values()) {
			boolean currentCalculatorIsRunning = calculator.isRunning();
			// The loop does not stop at the first running calculator, so every running one is
			// logged.
			isRunning |= currentCalculatorIsRunning;
			if(currentCalculatorIsRunning) {
				logger.info("Calculator {} is still running", calculator.getId());
			}
		}
		return isRunning;
	}

	public void setPreparationTimeoutSeconds(long preparationTimeoutSeconds) {
		this.preparationTimeoutSeconds = preparationTimeoutSeconds;
	}

	public void setCalculatorMaxThreads(int calculatorMaxThreads) {
		if(calculatorMaxThreads < 1) {
			throw new IllegalArgumentException("Configure at least 1 calculator thread! Given: " + calculatorMaxThreads);
		}
		this.calculatorMaxThreads = calculatorMaxThreads;
	}

	public boolean containsParameter(String parameter) {
		return mapParameters.containsKey(parameter);
	}
}
