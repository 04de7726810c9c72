/*
 * Wraps one plugin calculator with the preparations that fill its configuration, and runs it at
 * most once per reset. initialize runs the Parameter preparations. The first getResult call runs
 * the Dependency and Supplier preparations, sanitizes the plugin and runs it, while concurrent
 * callers block on the shared future. reset clears the flags and replaces the future for the next
 * run.
 */
package de.selsavel.server.logic.kpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one plugin with the preparations that fill its config; the result future is created anew
 * on each reset and shared by all waiters.
 */
public class KpiValueCalculator<T,C> {
	private static final Logger logger = LoggerFactory.getLogger(KpiValueCalculator.class);
	/**
	 * Must be set before getResult; otherwise prepare throws IllegalStateException, which
	 * getResult wraps.
	 */
	private PluginCalculator<T, C> calculator = null;
	private long preparationTimeoutSeconds = KpiRunContext.DEFAULT_PREPARATION_TIMEOUT_SECONDS;
	private final AtomicBoolean prepared = new AtomicBoolean(false);
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * volatile because reset replaces the future while other threads may be reading it.
	 */
	private volatile CompletableFuture<T> resultFuture = new CompletableFuture<>();
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	private List<KpiRunPreparation> preps = new ArrayList<>();
	private final String id;

	public KpiValueCalculator(String id) {
		this.id = id;
	}

	public void setCalculator(PluginCalculator<T, C> calculator) {
		this.calculator = calculator;
	}

	public PluginCalculator<T,C> getCalculator() {
		return calculator;
	}

	public T getResult(KpiRunContext context) throws CalculatorException {
		logger.debug("get {}", id);
		// Only the first caller since reset calculates; any later caller blocks on join until that
		// calculation ends, and receives a failure as an unchecked CompletionException.
		if(started.getAndSet(true)) {
			return resultFuture.join();
		}
		// startTime stays -1 when calculation logging is off; the durations derived from it are
		// only used when logging is on.
		long startTime = -1L;
		if (CalculationLogger.isEnabled()) {
			CalculationLogger.log("prepare", id,
					streamParameters()
							.collect(Collectors.toMap(ParameterPreparation::getName, pp -> Optional.ofNullable(pp.getValue()).orElse("null"))),
					Collections.singletonMap("dependencies",
							streamDependencies()
									.collect(Collectors.toList()))
			);
			startTime = System.nanoTime();
		}
		try {
			prepare(context);
			long prepareTime = System.nanoTime() - startTime;
			T result = calculator.run();
			if (CalculationLogger.isEnabled()) {
				Map<String, Object> logResults = new LinkedHashMap<>();
				logResults.put("class", result != null ? result.getClass().toString() : null);
				// Integer division truncates nanoseconds to milliseconds, so 2,999,999 ns gives 2.
				logResults.put("duration prepare[ms]", prepareTime / 1000000);
				logResults.put("duration run[ms]", (System.nanoTime() - startTime - prepareTime) / 1000000);
				CalculationLogger.log("return", id, logResults);
			}
			resultFuture.complete(result);
			return result;
		} catch (Throwable ex) {
			resultFuture.completeExceptionally(ex);
			throw new CalculatorException(ex);
		}
	}

	public void addPreparation(KpiRunPreparation prep) {
		preps.add(prep);
	}

	/**
	 * Runs once per reset; Parameter preparations are left to initialize.
	 */
	private void prepare(KpiRunContext context) throws CalculatorConfigurationException {
		logger.trace("preparing {}", id);
		if (calculator == null) {
			throw new IllegalStateException("no calculator set for " +  id);
		}
		if (prepared.getAndSet(true)) {
			return;
		}
		
		for (KpiRunPreparation prep : preps) {
			if (prep.getType() == KpiRunPreparation.Type.Dependency ||
					prep.getType() == KpiRunPreparation.Type.Supplier) {
				prep.run(context);
			}
		}
		// sanitize runs after all fields are filled, and its error message gets the plugin's class
		// prepended.
		try {
			calculator.sanitize();
		} catch (CalculatorConfigurationException e) {
			throw new CalculatorConfigurationException(calculator.getClass() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs only the Parameter preparations, once until the next reset.
	 */
	public void initialize(KpiRunContext context) throws CalculatorConfigurationException {
		if (initialized.getAndSet(true)) {
			return;
		}

		for (KpiRunPreparation prep : preps) {
			if (prep.getType() == KpiRunPreparation.Type.Parameter) {
				logger.trace("prepare {} of type {}", prep.toString(), prep.getType());
				prep.run(context);
			}
		}
	}

	/**
	 * The new future is in place before started is cleared, so a caller that starts afterwards
	 * completes the new future and not the old one.
	 */
	public void reset() {
		logger.trace("reset {}", id);
		prepared.set(false);
		initialized.set(false);
		resultFuture = new CompletableFuture<>();
		started.set(false);
	}

	public boolean isInitialized() {
		return initialized.get();
	}

	@Override
	public String toString() {
		return "KpiValueCalculator [id=" + id + ", calculator=" + calculator.getClass() + ", initialized=" + initialized + ", prepared=" + prepared + ", preps=" + preps + "]";
	}

	/**
	 * Ids of the calculators this one depends on, which KpiRunContext reads to compute levels;
	 * each Dependency preparation is cast to DependencyPreparation.
	 */
	public Stream<String> streamDependencies() {
		return preps.stream().filter(p -> p.getType() == KpiRunPreparation.Type.Dependency).map(p->((DependencyPreparation) p).getDependencyRoot());
	}

	/**
	 * Only Parameter preparations marked as key part, as used for the calculation log.
	 */
	public Stream<ParameterPreparation> streamParameters() {
		return preps.stream().filter(KpiRunPreparation::isKeyPart).filter(p -> p.getType() == KpiRunPreparation.Type.Parameter).map(p -> (ParameterPreparation) p);
	}

	public String getId() {
		return id;
	}

	/**
	 * True from the start of a calculation until its future completes or is cancelled.
	 */
	public boolean isRunning() {
		return started.get() && !resultFuture.isDone();
	}

	public CompletableFuture<T> getResultFuture() {
		return resultFuture;
	}
}
