/*
 * Keeps a registry of plugin calculators, field-name mappings and parameter values, and turns it
 * into a KpiRunContext in which each config field of each calculator has a preparation that
 * supplies its value. Callers register calculators with putKpi or putCalculation before adding
 * mappings, because putMapping checks that a "$" dependency names a calculator that is already
 * registered; init may run only once and adds the currentProject parameter. configure builds each
 * calculator through the replaceable PluginFactory and resolves each config field, named
 * "id.field", through getMapping. A field resolves to a dependency on another calculator's result,
 * to a chain of renames, or to a stored parameter. All of this state lives in one
 * KpiEnvironmentConfiguration, which setup can replace.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.services.KpiRangeService;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.type.DiagnosticCalculationKey;
import de.selsavel.type.PropertyUnit;

import java.io.Closeable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the class setups the configuration for the calculation of kpis to a run
 * context
 * 
 */
public class KpiEnvironment implements KpiCalculationEnvironment, Closeable {

	/**
	 * a plugin factory
	 * 
	 */
	public static class PluginFactory {
		/**
		 * Delegates to the static createKpiCalculator; configure always builds calculators through
		 * this instance, so a replacement set with setPluginFactory changes how they are created.
		 */
		public <R, C> PluginCalculator<R, C> createKpiCalculator(String id, Class<PluginCalculator<R, C>> clazz,
				KpiContextProvider<C> contextProvider)
				throws CalculatorConfigurationException {
			return KpiEnvironment.createKpiCalculator(id, clazz, contextProvider);
		}
	}

	/**
	 * Holds the id, unit, result class and result wrapper class of a calculation result; the
	 * constructor takes the wrapper class before the result class.
	 */
	public static class ResultMetaData {

		private final String id;
		private final PropertyUnit unit;
		private final Class<?> resultClass;
		private final Class<?> resultWrapperClass;

		public ResultMetaData(String id, PropertyUnit unit, Class<?> resultWrapperClass, Class<?> resultClass) {
			this.id = id;
			this.unit = unit;
			this.resultWrapperClass = resultWrapperClass;
			this.resultClass = resultClass;
		}

		public String getId() {
			return id;
		}

		public PropertyUnit getUnit() {
			return unit;
		}

		public Class<?> getResultClass() {
			return resultClass;
		}

		public Class<?> getResultWrapperClass() {
			return resultWrapperClass;
		}
	}

	/** uses regex to validate field */
	public static final Pattern fieldPattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9\\._\\:\\/]*");
	/** name of the parameter to set the current project */
	public static final String GLOBAL_PARAMETER_CURRENT_PROJECT = "currentProject";
	/** used logger */
	private static final Logger logger = LoggerFactory.getLogger(KpiEnvironment.class);
	/** configured calculators */
	protected KpiEnvironmentConfiguration configuration = new KpiEnvironmentConfiguration();
	/** environment state */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	private PluginFactory pluginFactory = new PluginFactory();

	/**
	 * adds kpi calculation
	 * 
	 * @param id of the calculation
	 * @param calc calculation class
	 * @return true if calculation existed before
	 */
	@Override
	public synchronized boolean putKpi(String id, Class<? extends PluginCalculator<?, ?>> calc) {
		return putCalculation(id, calc, true);
	}

	/**
	 * Stores or overwrites the unit for a KPI id; a null id or unit fails with
	 * NullPointerException and an empty id fails with IllegalArgumentException.
	 */
	@Override
	public void putKpiUnit(String kpiId, PropertyUnit unit) {
		Objects.requireNonNull(kpiId);
		Objects.requireNonNull(unit);
		if (kpiId.isEmpty()) {
			throw new IllegalArgumentException("kpiId cannot be empty");
		}
		configuration.getKpiUnits().put(kpiId, unit);
	}

	/**
	 * An unknown id gives an empty Optional; units are not checked against the registered
	 * calculators, so a unit can exist for an id that has no calculator.
	 */
	@Override
	public Optional<PropertyUnit> getKpiUnit(String kpiId) {
		if (!configuration.getKpiUnits().containsKey(kpiId))
			return Optional.empty();
		return Optional.of(configuration.getKpiUnits().get(kpiId));
	}

	/**
	 * adds a calculation class in this run context
	 *
	 * @param id the calculation
	 * @param calc calculation class
	 * @param isKpi true if this is a kpi (adds also to kpis)
	 * @return true if calculation existed before
	 */
	public final synchronized boolean putCalculation(String id, Class<? extends PluginCalculator<?, ?>> calc, boolean isKpi) {
		Objects.requireNonNull(id);
		Objects.requireNonNull(calc);
		// A duplicate id only logs a warning; the put below replaces the earlier class and then
		// returns true.
		if (configuration.getCalculators().containsKey(id)) {
			logger.warn("calculator {} was already added!", id);
		}
		// With isKpi false, an id that was registered earlier as a KPI stays in the KPI set.
		if (isKpi) {
			configuration.getKpis().add(id);
		}
		return configuration.getCalculators().put(id, calc) != null;
	}

	/**
	 * adds mapping
	 * 
	 * @param configFieldName the name of the config field in the configuration
	 *                        object
	 * @param mappedTo        the name this configField is mapped to (id of a kpi)
	 */
	@Override
	public void putMapping(String configFieldName, String mappedTo) {
		// A "$" target is a dependency on another calculator's result, written "$calcId" or
		// "$calcId.field.subfield"; only the calculator id is checked, so "$speed.mean" needs
		// "speed" to be registered already.
		if (mappedTo.startsWith("$")) {
			String[] split = mappedTo.substring(1).split("\\.");
			if (!configuration.getCalculators().containsKey(split[0]))
				throw new IllegalArgumentException(
						"kpi " + split[0] + " does not exist! (" + configFieldName + " is mappedTo " + mappedTo + ")");
		}
		// A later mapping for the same field name replaces the earlier one.
		configuration.getMapNames().put(configFieldName, mappedTo);
	}

	/**
	 * resolves all mappings to configuration fields where a direct connection to a
	 * parameter exist
	 */
	public void resolveMappings() {
		// Each name that resolves to a stored parameter gets that parameter copied under its own
		// key into the parameter map, while "$" dependencies resolve to null and remain mappings
		// only. A configuration error is rethrown unchecked and stops the iteration at that key.
		configuration.getMapNames().forEach((key, val) -> {
			try {
				ParameterValue value = resolveMapping(key);
				if (value == null)
					logger.debug("key {} is mapped to null", key);
				else {
					ParameterValue pv = new ParameterValue(key, value, true, false);
					logger.trace("resolve mapping for {} to {}", key, pv);
					configuration.getMapParameters().put(key, value);
				}
			} catch (CalculatorConfigurationException e) {
				throw new RuntimeException("Error mapping " + key + ": " + e.getMessage(), e);
			}
		});
	}

	/**
	 * resolves the mapping of the fieldKey to constant or supplier values
	 *
	 * @param key the configuration field key
	 */
	private ParameterValue resolveMapping(String key) throws CalculatorConfigurationException {
		logger.trace("resolve mapping for {}", key);
		// Names are followed through mapNames until one is found only in the parameter map; for
		// example, a.x -> "p" with a parameter p returns p's ParameterValue. A name present in
		// mapNames is always followed, even if a parameter of the same name exists.
		if (!configuration.getMapNames().containsKey(key))
			if (!configuration.getMapParameters().containsKey(key))
				throw new CalculatorConfigurationException(
						"Key " + key + " is neither in mapNames nor in mapParameters");
			else {
				return configuration.getMapParameters().get(key);
			}
		else {
			String mappedName = configuration.getMapNames().get(key);
			logger.debug("key {} is in mapNames and mapped to {}", key, mappedName);
			// A calculator result is known only during a run, so a dependency resolves to null
			// here.
			if (mappedName.startsWith("$"))
				return null;
			if (mappedName.contains("."))
				throw new CalculatorConfigurationException("Field access is not supported in mappings");
			return resolveMapping(mappedName);
		}
	}

	/**
	 * Stores a value as a non-constant parameter and returns whatever Map.put returned (the
	 * earlier ParameterValue for that name, or null) as type T. Functions are refused; a Supplier
	 * is called once now and its result stored, recursively, so nested Suppliers are unwrapped
	 * too.
	 */
	public <T> T putParameter(String configFieldName, T object, boolean allowNull) {
		if (object instanceof Function<?, ?>)
			throw new IllegalArgumentException("use putMapping() for suppliers!");
		if (object instanceof Supplier<?>)
			return (T) putParameter(configFieldName, ((Supplier<?>) object).get(), allowNull);
		return (T) configuration.getMapParameters().put(configFieldName,
				new ParameterValue(configFieldName, object, allowNull, false));
	}

	/**
	 * Like putParameter, but the entry always allows null and carries the constant flag; a
	 * Supplier is evaluated once and its result stored through putParameter with nulls allowed.
	 */
	public <T> T putConstant(String configFieldName, T object) {
		if (object instanceof Function<?, ?>)
			throw new IllegalArgumentException("use putMapping() for suppliers!");
		if (object instanceof Supplier<?>)
			return (T) putParameter(configFieldName, ((Supplier<?>) object).get(), true);
		return (T) configuration.getMapParameters().put(configFieldName,
				new ParameterValue(configFieldName, object, true, true));
	}

	/**
	 * gets the class of the calculator with the given id
	 * 
	 * @param id config id
	 * @return the calculator class
	 */
	public <R, C> Class<PluginCalculator<R, C>> getCalculatorClass(String id) {
		// Unchecked cast of the stored class; an unknown id gives null.
		return (Class<PluginCalculator<R, C>>) configuration.getCalculators().get(id);
	}

	/** @return list of all calculator ids */
	public Set<String> getCalculatorIds() {
		// Returns the live key view of the calculator map, so removing an id from it removes that
		// calculator.
		return configuration.getCalculators().keySet();
	}

	/**
	 * gets the mapping for a configuration field from name
	 * 
	 * @param config the configuration object to set
	 * @param name   the mapping name
	 * @param field  the configuration field to set
	 * @return a preparation that supplies the values
	 */
	private AbstractPreparation getMapping(Object config, String name, Field field)
			throws CalculatorConfigurationException {
		// Three kinds of name are tried in order: a "$" dependency, a rename in mapNames (resolved
		// recursively and tagged with the name it came from), then a stored parameter. For
		// example, "temp.threshold" -> "$speed.mean" yields a DependencyPreparation that reads
		// field mean of speed's result, with original name temp.threshold.
		if (name.startsWith("$")) {
			// dependency
			String[] parts = name.substring(1).split("\\.");
			// parts[0] names the calculator whose result is needed; any further parts select
			// nested fields inside that result.
			return new DependencyPreparation(config, field, getNestedResult(parts), parts[0]);
		} else if (configuration.getMapNames().containsKey(name)) {
			AbstractPreparation preparation;
			try {
				// Failures of the recursive lookup are wrapped so that the message names the field
				// being mapped and not only its target.
				preparation = getMapping(config, configuration.getMapNames().get(name), field);
			} catch (CalculatorConfigurationException e) {
				logger.error("error mapping using {}, {}, {}", config, configuration.getMapNames().get(name), field);
				throw new CalculatorConfigurationException(
						String.format("error mapping <%s> (mapping defined but not working)", name), e);
			}
			return preparation.setOriginalName(name);
		} else if (configuration.getMapParameters().containsKey(name)) {
			// parameter
			return new ParameterPreparation(config, name, field);
		} else {
			throw new CalculatorConfigurationException(
					String.format("error mapping <%s> (neither mapping not constant defined)", name));
		}

	}

	/**
	 * Builds, one path segment per level, a function that reads nested fields of a calculator
	 * result by reflection. Each level looks up parts[level] as a field declared directly on
	 * parentClass, so inherited fields are not found, and passes that field's declared type on as
	 * the next parentClass. For ["speed","mean","value"], level 1 reads mean from speed's result
	 * class, level 2 reads value from mean's type, and level 3 returns the composed function.
	 */
	private <T> Function<KpiRunContext, T> getNestedResult(int level, Function<KpiRunContext, Object> resultFunction,
			Class<?> parentClass, String[] parts) {
		if (level > parts.length) {
			throw new IllegalStateException();
		}
		if (level == parts.length) {
			return context -> (T) resultFunction.apply(context);
		}
		try {
			Field oField = parentClass.getDeclaredField(parts[level]);
			oField.setAccessible(true);
			final Function<KpiRunContext, Object> funcChild = context -> {
				try {
					Object object = resultFunction.apply(context);
					// A null object at any step makes the whole chain yield null instead of
					// throwing.
					if (object == null) {
						logger.error("error getting of object");
						return null;
					}
					return oField.get(object);
				} catch (IllegalArgumentException | IllegalAccessException e1) {
					logger.error("error getting result field", e1);
					return null;
				}
			};
			return getNestedResult(level + 1, funcChild, oField.getType(), parts);
		} catch (NoSuchFieldException | SecurityException e) {
			logger.error("error getting result {}, {}", parts, level, e);
			return null;
		}
	}

	/**
	 * Builds the run-time accessor for a dependency path: parts[0] is fetched from the run context
	 * with getResult, and deeper parts are resolved against the result class that calculator
	 * declares. A CalculatorException during a run is logged together with both mapping tables and
	 * then rethrown unchecked.
	 */
	private <T> Function<KpiRunContext, Object> getNestedResult(String[] parts) {
		final Function<KpiRunContext, Object> resultFunction = context -> {
			try {
				return context.getResult(parts[0]);
			} catch (CalculatorException e1) {
				logger.info("mapNames: " + configuration.getMapNames().toString());
				logger.info("mapParameters: " + configuration.getMapParameters().toString());
				throw new RuntimeException(
						"CalculatorException while calling the result for " + String.join(".", parts) + ": "
								+ e1.getMessage(), e1);
			}
		};
		if (parts.length == 1) {
			return resultFunction;
		}
		// An instance is created only to ask for its result class, so the calculator class needs
		// an accessible no-argument constructor.
		Class<PluginCalculator<Object, Object>> kpiClass = getCalculatorClass(parts[0]);
		try {
			PluginCalculator<Object, Object> kpiInstance = kpiClass.newInstance();
			return getNestedResult(1, resultFunction, kpiInstance.getResultClass(), parts);
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("error getting config class", e);
			return null;
		}
	}

	public boolean containsMapping(String name) {
		return configuration.getMapNames().containsKey(name) || configuration.getMapParameters().containsKey(name);
	}

	/**
	 * Returns the rename target of a field, or the name itself when no rename exists.
	 */
	public String getMappedName(String name) {
		return configuration.getMapNames().getOrDefault(name, name);
	}

	@Override
	public KpiRunContext configure() throws CalculatorConfigurationException {
		logger.debug("configure...");
		KpiRunContext runContext = new KpiRunContext(this);
		boolean configurationValid = true;
		// Calculators are visited in registration order, because the calculator map keeps
		// insertion order; each one gets a KpiValueCalculator that collects one preparation per
		// config field.
		for (Map.Entry<String, Class<? extends PluginCalculator<?, ?>>> entry : configuration.getCalculators()
				.entrySet()) {
			String id = entry.getKey();
			Class<PluginCalculator<Object, Object>> kpiClass = (Class<PluginCalculator<Object, Object>>) (Class) entry
					.getValue();
			logger.trace("initialize config of calculator {} of class {}", entry.getKey(), entry.getValue());
			KpiValueCalculator<Object, Object> kpiVal = new KpiValueCalculator<>(entry.getKey());
			PluginCalculator<Object, Object> calculator = pluginFactory.createKpiCalculator(id, kpiClass, (config) -> {
				// The provider walks the config class and every superclass, so inherited fields
				// need mappings as well; fields whose names start with "$", and serialVersionUID,
				// are skipped.
				Class<?> currentClass = config.getClass();
				while (currentClass != null) {
					for (Field field : currentClass.getDeclaredFields()) {
						if (field.getName().startsWith("$") || field.getName().equals("serialVersionUID")) {
							continue;
						}
						field.setAccessible(true);
						// Each config field must be mapped under "calculatorId.fieldName"; for
						// example, field threshold of calculator temp needs a mapping or parameter
						// named temp.threshold, or configuration fails.
						String name = String.format("%s.%s", id, field.getName());
						/* get the configuration object */
						KpiRunPreparation prep = getConfigurationSupplier(config, field, name);
						if (prep == null) {
							throw new CalculatorConfigurationException("could not set config field " + name);
						}
						// Transient config fields are still filled, but they are marked as not
						// part of the key.
						if (Modifier.isTransient(field.getModifiers())) {
							prep.setKeyPart(false);
						}
						kpiVal.addPreparation(prep);
						logger.trace("set field {}.{} with preparation {}", entry.getKey(), field.getName(),
								prep.toString());
					}
					currentClass = currentClass.getSuperclass();
				}
			});
			// A null calculator does not stop the loop, but configure then returns null instead of
			// a partial run context.
			if (calculator != null) {
				kpiVal.setCalculator(calculator);
				runContext.put(id, kpiVal);
			} else
				configurationValid = false;
		}
		return configurationValid ? runContext : null;
	}

	/**
	 * gets the configuration object for this field
	 * 
	 * @param config     the configuration object to set
	 * @param field      the field to cover
	 * @param configName the complete name of the field
	 * @return an supplier how to get the object and a flag if the object is
	 *         constant or not
	 */
	protected KpiRunPreparation getConfigurationSupplier(Object config, Field field, String configName)
			throws CalculatorConfigurationException {
		// Fails early, naming the full field, when neither a rename nor a parameter exists for it.
		if (!containsMapping(configName)) {
			throw new CalculatorConfigurationException("mapping " + configName + " was not defined!");
		}
		return getMapping(config, configName, field);
	}

	@Override
	public KpiEnvironment init() {
		// getAndSet makes a second call throw, even from another thread; the currentProject
		// parameter is then registered with a null value and allowNull false.
		if (initialized.getAndSet(true)) {
			throw new IllegalStateException("do not init twice!");
		}
		putParameter(GLOBAL_PARAMETER_CURRENT_PROJECT, null, false);
		return this;
	}

	@Override
	public boolean containsCalculator(String id) {
		return configuration.getCalculators().containsKey(id);
	}

	/**
	 * Streams an asset's recordings within the project's realm through the CustomerProjectDAO.
	 */
	Stream<RecordingMetaDataEntity> streamRecordings(AssetEntity asset, CustomerProject project) {
		return DAOs.with(CustomerProjectDAO.class, project.getRealm(),
				dao -> dao.streamAssetRecordings(asset, project));
	}

	/**
	 * This hook and runRecording and deliverBatch are empty here; subclasses may override them.
	 */
	protected void prepareRecordingBatch() {

	}

	protected void runRecording(RecordingMetaDataEntity rec, KpiRunContext runContext) {
		// pass
	}

	protected <T extends Serializable> void deliverBatch(BiConsumer<DiagnosticCalculationKey, DataCollection2D<DateTime, T>> dataConsumer) {
		// pass
	}

	/**
	 * Read-only view of the parameter names: later puts appear in it, but callers cannot change it
	 * through it.
	 */
	public Set<String> getParameterKeys() {
		return Collections.unmodifiableSet(configuration.getMapParameters().keySet());
	}

	/**
	 * Returns the stored value, not its ParameterValue wrapper, cast unchecked to the caller's
	 * type; an unknown name throws IllegalArgumentException.
	 */
	public <T> T getParameterValue(String name) {
		Objects.requireNonNull(name);
		if (!configuration.getMapParameters().containsKey(name)) {
			throw new IllegalArgumentException("parameter " + name + " does not exist");
		}
		return (T) configuration.getMapParameters().get(name).getValue();
	}

	public Set<String> getKPIs() {
		return Collections.unmodifiableSet(configuration.getKpis());
	}

	/**
	 * Exposes the same parameter map with its ParameterValue entries, also as a read-only view.
	 */
	public Map<String, ParameterValue> getDefaults() {
		return Collections.unmodifiableMap(configuration.getMapParameters());
	}

	@Override
	public synchronized void close() {
		// pass
	}

	/**
	 * Reduces a value to the form used as a key: entities become their id, numbers and other
	 * Serializable values are returned unchanged, and null stays null. DataCollection2D is tested
	 * before Serializable, so it is rejected even when it is Serializable.
	 */
	public Serializable getKeyValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof AbstractEntity) {
			return ((AbstractEntity) value).getId();
		} else if (value instanceof Number) {
			return (Serializable) value;
		} else if (value instanceof DataCollection2D<?, ?>) {
			throw new IllegalArgumentException("class " + value.getClass() + " is not serializable and no AbstractEntity");
		} else if (value instanceof Serializable) {
			return (Serializable) value;
		} else {
			throw new IllegalArgumentException("class " + value.getClass() + " is not serializable and no AbstractEntity");
		}
	}

	/**
	 * Runs in a fixed order: create the calculator, create its config class, let the provider fill
	 * the config, then call configure on the calculator. A false result or a reflection failure
	 * surfaces as CalculatorConfigurationException.
	 */
	public static <R, C> PluginCalculator<R, C> createKpiCalculator(String id, Class<PluginCalculator<R, C>> clazz,
			KpiContextProvider<C> contextProvider) throws CalculatorConfigurationException {
		try {
			PluginCalculator<R, C> kpiInstance = clazz.newInstance();
			Class<C> configClass = kpiInstance.getConfigClass();
			C configInstance = configClass.newInstance();
			contextProvider.provide(configInstance);
			boolean configResult = kpiInstance.configure(configInstance);
			if (!configResult) {
				throw new CalculatorConfigurationException("could not configure " + id);
			}
			return kpiInstance;
		} catch (InstantiationException | IllegalAccessException ex) {
			throw new CalculatorConfigurationException(ex);
		}
	}

	public void setPluginFactory(PluginFactory pluginFactory) {
		this.pluginFactory = pluginFactory;
	}

	public PluginFactory getPluginFactory() {
		return pluginFactory;
	}

	/**
	 * A supplier whose get may throw the checked CalculatorException.
	 */
	@FunctionalInterface
	public interface CheckedSupplier<T> {
		T get() throws CalculatorException;
	}

	/**
	 * Stores the given object itself, not a copy, so later changes made through this environment
	 * also change it.
	 */
	public void setup(KpiEnvironmentConfiguration configuration) {
		this.configuration = configuration;
	}

	public final KpiEnvironmentConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The ranges configured for a KPI of an asset in a project.
	 */
	public Optional<AssetKPIRange> getKpiRanges(String kpiId, AssetEntity asset, CustomerProject project) {
		// Fetches the KpiRangeService bean from the Spring context on every call.
		return SpringContext.getBean(KpiRangeService.class).getKpiRanges(kpiId, asset, project);
	}

}
