/*
 * Builds one process-wide ServerContextConfig from a JSON file whose "contexts" object maps
 * context names to partial configurations. init() picks the file, merges the "*" entry first and
 * then the entry named by the "context" setting into the static instance, and records the context
 * name. get() throws until init has run, and close() clears the instance so a later init reloads
 * it. The nested config's update and initBaseData methods then write realms, permissions, users
 * and tools to persistence through DAOs, in that order.
 */
package de.selsavel.server.config;

import com.google.gson.JsonObject;

import config.AppConfig;

import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.connect.DataAcquisitionAssetEntityTemplateType;
import de.selsavel.server.data.UserCreationHook;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.data.realms.ADConnector;
import de.selsavel.server.security.PermissionCreator;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.tools.DebugTools;
import de.selsavel.tools.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SelsavelRealm;

/**
 * Loads Context Configuration from given JSON File as such: 
 * 
 * <code>{ "contexts" : { "*": {} } }</code>
 */
public class GlobalConfig {

	/**
	 * Classpath resource name used when AppConfig has no "contextpath" entry.
	 */
	public static final String DEFAULT_SERVER_CONTEXT_PATH = "servercontextconfig.json";

	/**
	 * The merged configuration, set by init and cleared by close; ServerContextConfig.init merges
	 * into this field rather than into its receiver.
	 */
	private static ServerContextConfig instance;
	
	/**
	 * Keys are context names, with "*" as the part merged into every context; the map is read only
	 * after FileTools has loaded the JSON into a GlobalConfig.
	 */
	@SuppressWarnings("unused")
	private final Map<String,ServerContextConfig> contexts = Collections.emptyMap();
	
	private static final Logger logger = LoggerFactory.getLogger(GlobalConfig.class.getName());
	
	/**
	 * Throws IllegalStateException before init or after close; callers that can run without
	 * configuration use optional() instead.
	 */
	public static ServerContextConfig get() {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}
	
	public static Optional<ServerContextConfig> optional() {
		return Optional.ofNullable(instance);
	}
	
	/**
	 * Later calls return the existing instance without rereading the file. The default Locale is
	 * set to German as a side effect before anything is loaded.
	 */
	public static synchronized ServerContextConfig init() {
		if (instance != null) {
			logger.debug("ServerContextConfig already initialized. Skipping.");
			return instance;
		}

		Locale.setDefault(Locale.GERMAN);
		GlobalConfig conf;		

		// An existing file-system path is read as a stream; any other value is treated as a
		// classpath resource name.
		String contextPath = AppConfig.get().get("contextpath", null);
		if (contextPath != null) {
			if (new File(contextPath).exists()) {
				try (FileInputStream istr= new FileInputStream(contextPath)) {
					conf = FileTools.loadConfigResource(istr,GlobalConfig.class);
				} catch (IOException e) {
					throw new IllegalStateException("could not read context config!",e);
				}				
			} else {			
				URL res = FileTools.class.getClassLoader().getResource(contextPath);
				// The URL is only logged and is null when the resource does not exist.
				logger.debug("load config from {}", res);
				conf = FileTools.loadConfig(contextPath, GlobalConfig.class);
			}
		} else {
			URL res = FileTools.class.getClassLoader().getResource(DEFAULT_SERVER_CONTEXT_PATH);
			logger.debug("load config from {}", res);
			conf = FileTools.loadConfig(DEFAULT_SERVER_CONTEXT_PATH, GlobalConfig.class);
		}

		// Must be assigned before the init calls below, because ServerContextConfig.init writes
		// into the static instance and ignores its receiver.
		instance = new ServerContextConfig();

		// The wildcard part is optional and is merged first, so map entries from the named context
		// replace wildcard entries with the same key, while lists are appended.
		if (conf.contexts.containsKey("*")) {
			instance.init(conf.contexts.get("*"));
		}
		
		
		String currentContext = AppConfig.get().get("context");
		logger.info("GlobalConfig: from system: {}",currentContext);
		
		if (currentContext == null) {
			throw new IllegalStateException(String.format("no context! use system property 'context'!"));
		}
		
		// An unknown context name throws, so contextName is only set when a matching entry exists.
		if (conf.contexts.containsKey(currentContext)) {
			instance.init(conf.contexts.get(currentContext));
			instance.setContextName(currentContext);
			return instance;
		} else {
			throw new IllegalStateException(
					"invalid context name: " + currentContext);
		}
			
	}
	
	/**
	 * Used both as the per-context part read from JSON and as the merged target, so every field
	 * needs a usable empty default for parts that omit it.
	 */
	public static class ServerContextConfig {
		/**
		 * A configured login with its password, default customer manager name and role names;
		 * updateUsers applies it, and updateRealms uses it to create missing realm owners.
		 */
		public static class UserInfo {
			private String password;
			private String customerManager;
			private String login;
			private final List<String> roles = Collections.emptyList();
			
			public String getPassword() {
                return password;
            }
		}
		
		public static class DemoDataConfig {
		    private String provider;
		    private String realm;
		    private String project;
		    private String owner;
			@Deprecated
			private final Map<String,Object> mapParameters = Collections.emptyMap();
			private final Map<String,Map<String,Object>> parameters = Collections.emptyMap();
			
			public String getProvider() {
                return provider;
            }
			
			public Map<String,Object> getMapParameters() {
			    return mapParameters;
			}
			
			public Map<String,Map<String,Object>> getParameters() {
                return parameters;
            }
			
			public String getOwner() {
                return owner;
            }
			
			public String getRealm() {
                return realm;
            }
			
			public String getProject() {
                return project;
            }
		}
		
		/**
		 * A tool's id, password, default customer manager name and owner login, applied by
		 * updateTools.
		 */
		public static class ToolInfo {
			private String toolId;
			private String password;
			private String customerManager;
			private String owner;
			
			public String getPassword() {
                return password;
            }
		}
		
		/**
		 * JDBC and persistence settings; getGlobalPersistenceSettings copies the properties map
		 * and lets system properties override it.
		 */
		public static class GlobalPersistenceInfo {
			private String persistenceUnitName;
			private final Map<String,String> properties = new HashMap<>();
			
			public Map<String,String> getProperties() {
                return properties;
            }
		}
	    
        /**
         * Realm name to connector configuration; the second pass of updateRealms stores these as
         * JSON on RealmEntity rows.
         */
        public Map<String,RealmConfig> realms = new HashMap<>();
	    /**
	     * Type names that getAvailableToolTemplateTypes resolves; init rejects a merged set with
	     * more than one name.
	     */
	    private Set<String> toolTypes = new HashSet<>();

        /**
         * Uses its own CustomerManagerDAO and closes it after the update.
         */
        public void updateRealms() {
            CustomerManagerDAO realmDao = new CustomerManagerDAO();
            updateRealms(realmDao);
            realmDao.close();
        }

	    /**
	     * Runs two passes. The first ensures that each customerManagers entry has an owner user
	     * and a CustomerManager, then grants realm-scoped permissions to roles. The second ensures
	     * that each realms entry has a RealmEntity and stores its JSON configuration.
	     */
	    public void updateRealms(CustomerManagerDAO realmDao) {
    	    logger.debug("update realms");
    	    UserDAO udao = new UserDAO(realmDao.getEm());
    	    for (CustomerRealmInfo r : this.customerManagers) {
    	        logger.debug("\tupdate realm {}",r.id);
    	        SelsavelUser owner = udao.findByLogin(r.ownerLogin);
    	        if (owner == null) {    	            
    	            // A missing owner is created only when the users map has an entry under the
    	            // owner's login as its key; otherwise the realm is skipped.
    	            if (users.containsKey(r.ownerLogin)) {
    	                UserInfo u = users.get(r.ownerLogin);
    	                if (udao.createCustomerUser(u.login, u.password)) {
    	                    owner = udao.findByLogin(r.ownerLogin);
    	                }
    	            }
    	            if (owner == null) {
                        logger.error("realm not created - no owner data for {}",r.ownerLogin);
                        continue;    	                
    	            }
    	        }

    	        // makeRealm and updateRealm work through their own DAOs, not through realmDao.
    	        CustomerManager realm = realmDao.getByName(r.id);
    	        if (realm == null) {
    	            realm = makeRealm(r.id,owner);
    	        } else {
                    updateRealm(realm, owner);	            
    	        }
    	        
    	        // Each roles value must equal a PermissionType constant name; valueOf throws
    	        // IllegalArgumentException otherwise, which ends the whole update. Each permission
    	        // is added in its own transaction.
    	        for (Map.Entry<String,String> realmRole : r.roles.entrySet()) {
                    logger.debug("\t\t add role {}",realmRole.getKey());
    	            SelsavelRole role = udao.getOrCreateRole(realmRole.getKey());
    	            String perm = PermissionCreator.createForRealm(PermissionCreator.PermissionIntermediate.using(realm)).toPermissionString(PermissionType.valueOf(realmRole.getValue()));
                    logger.debug("\t\t ...add permission {}",perm);
    	            udao.inTransaction(em -> role.addPermission(perm));
    	        }
    	    }
	        
    	    for (Map.Entry<String,RealmConfig> reEntry : realms.entrySet()) {
    	    	// When no CustomerManager of that name exists, a new one is built here and only
    	    	// passed to the new RealmEntity.
    	    	CustomerManager cuMan = Optional.ofNullable(realmDao.getByName(reEntry.getKey()))
    	    		.orElse(new CustomerManager(reEntry.getKey())); 
    	    	realmDao.inTransaction(em -> {
	        	    // An existing RealmEntity is reused; otherwise a new one using ADConnector is
	        	    // saved.
	        	    RealmEntity realm = realmDao.getRealm(reEntry.getKey())
	        	    		.orElseGet(() -> udao.save(new RealmEntity(cuMan, null, ADConnector.class)));
	        	    JsonObject c = reEntry.getValue().config;
	        	    // A null config leaves the stored JSON unchanged and only logs a warning; the
	        	    // same holds for publicConfig below.
	        	    if (c != null) {
	        	        realm.setJsonConfiguration(FileTools.gson().toJson(c));
	        	    } else {
	        	        logger.warn("Private clients (eg. Webapp) have no realm configuration");
	        	    }
	        	    JsonObject p = reEntry.getValue().publicConfig;
	        	    if (p != null) {
	        	        realm.setJsonPublicConfiguration(FileTools.gson().toJson(p));
	        	    } else {
                        logger.warn("Public clients (eg. Rest-Service) have no realm configuration");
	        	    }
	        	    // Pushes the pending JSON changes to the database before the transaction
	        	    // lambda returns.
	        	    em.flush();
	    	    });
    	    }
	    }

		/**
		 * TreeMaps iterate in key order, so users and tools are processed alphabetically by their
		 * JSON keys; a later part replaces an entry with the same key.
		 */
		public Map<String,UserInfo> users = new TreeMap<>();
		public Map<String,ToolInfo> tools = new TreeMap<>();
		/**
		 * Appended across parts, so an id listed both in "*" and in the context is processed
		 * twice.
		 */
		public List<CustomerRealmInfo> customerManagers = new ArrayList<>();
			
		/**
		 * id is the CustomerManager name; roles maps a role name to a PermissionType constant
		 * name.
		 */
		public static class CustomerRealmInfo {
		    private String id;
		    private String ownerLogin;
		    @SuppressWarnings("unused")
			private final Map<String,String> roles = Collections.emptyMap();
		}
		
        /**
         * Role name to permission strings, added by updatePermissions; on merge a context's list
         * replaces the wildcard's list for the same role.
         */
        public Map<String,List<String>> permissions = new HashMap<>();
        public Set<String> syncRolesDefault = new HashSet<>();
        
        /**
         * Same shape as permissions, but applied to project role templates.
         */
        public Map<String,List<String>> projectTemplatePermissions = new HashMap<>();
        
		/**
		 * May be set by at most one merged part; init throws on a second.
		 */
		private GlobalPersistenceInfo globalPersistence = null;
		
	    /**
	     * ANDed across parts, so a false in any part disables it.
	     */
	    public boolean addDemo = true;
	    
		/**
		 * transient, so it is not part of the JSON; init sets it after the merge.
		 */
		private transient String contextName;
		
		public List<DemoDataConfig> demoData = new ArrayList<>();
		
		private final List<UserCreationHook<?>> userCreationHooks = new ArrayList<>();
		
		/**
		 * Features without an entry count as enabled in hasFeature.
		 */
		private final Map<AppFeature,Boolean> features = new EnumMap<>(AppFeature.class);
		
		/**
		 * Set only through enableAutoLogin.
		 */
		private String autoLoginUser;
		
		public void setContextName(String contextName) {
			this.contextName = contextName;
		}
		
		public String getContextName() {
			return contextName;
		}
		
		/**
		 * Unknown names are logged and skipped, so the list can be shorter than toolTypes; a null
		 * set yields an empty list.
		 */
		public List<DataAcquisitionAssetEntityTemplateType> getAvailableToolTemplateTypes() {
			List<DataAcquisitionAssetEntityTemplateType> availableToolTemplateTypes = new ArrayList<>();
			if (this.toolTypes != null) {
				for (String toolTypeName : toolTypes) {
					Optional<DataAcquisitionAssetEntityTemplateType> templateType = DataAcquisitionAssetEntityTemplateType.getTemplateTypeByName(toolTypeName);
					if (templateType.isPresent()) {
						availableToolTemplateTypes.add(templateType.get());
					} else {
						logger.error("Undefined tool template type [{}]", toolTypeName);
					}
				}
			}
			return availableToolTemplateTypes;
		}
		
		/**
		 * A system property "feature.<enum name>" takes precedence: any value other than "true"
		 * (ignoring case), such as "yes", returns false. Without the property the configured value
		 * applies, defaulting to true.
		 */
		public boolean hasFeature(AppFeature f) {
		    String sysPropKey = String.format("feature.%s", f.name());
		    String sysPropValue;
		    if ((sysPropValue = System.getProperty(sysPropKey, null)) != null) {
		        return "true".equalsIgnoreCase(sysPropValue);
		    }
		    return features.getOrDefault(f,true);
		}
		
		public void setFeature(AppFeature f, boolean enabled) {
			this.features.put(f, enabled);
		}
		
		/**
		 * The DAO is closed by try-with-resources.
		 */
		private void updateTools() {
		    try (UserDAO udao = new UserDAO()) {
		        updateTools(udao);
            }
		}

        /**
         * For each tool, creates it if missing, reloads it, then in one transaction updates its
         * agent's password and default customer manager and assigns the configured owner.
         */
        private void updateTools(UserDAO udao) {
            CustomerManagerDAO cuManDao = new CustomerManagerDAO(udao.getEm());
            for (ToolInfo entry : tools.values()) {
                if (udao.findToolById(entry.toolId) == null) {
                    boolean created = udao.createTool(null, entry.toolId, entry.password);
                    logger.debug("create tool: {}: {}",entry.toolId,created);
                }
                SelsavelTool tool = udao.findToolById(entry.toolId);
                udao.inTransaction(em -> {
	                // A null or empty password keeps the current one.
	                if (entry.password != null && !entry.password.isEmpty())
	            		tool.getToolAgent().updatePassword(entry.password);
	                
	                if (entry.customerManager != null && !entry.customerManager.isEmpty())
	                	tool.getToolAgent().setDefaultCustomerManager(cuManDao.getByName(entry.customerManager));
	
	                // merge returns the managed copy, which refresh then reloads from the
	                // database.
	                udao.refresh(em.merge(tool.getToolAgent()));
                
	                SelsavelUser owner = udao.findByLogin(entry.owner);
	                if (owner != null) {
	                    SelsavelUser owned = PermissionHelper.makeOwner(tool, owner, null);
	                    udao.refresh(owner);
	                    logger.debug("own tool: {} --> {}",entry.toolId,owned);
	                } else {
	                    logger.error("owner {} of tool {} not found!",entry.owner,entry.toolId);
	                }
                });
            }
        }

        /**
         * Merges contextConfig into the static instance: maps use putAll (a later part wins per
         * key), lists are appended, sets are unioned, and addDemo is ANDed.
         */
        public void init(ServerContextConfig contextConfig) {
			if (contextConfig.globalPersistence != null) {
				if (instance.globalPersistence!=null)
					throw new IllegalStateException("multiple globalPersistence not allowed!");
				instance.globalPersistence = contextConfig.globalPersistence;
			}
			instance.addDemo &= contextConfig.addDemo;
			instance.customerManagers.addAll(contextConfig.customerManagers);
			instance.users.putAll(contextConfig.users);
			instance.tools.putAll(contextConfig.tools);
			
			instance.demoData.addAll(contextConfig.demoData);
			instance.userCreationHooks.addAll(contextConfig.userCreationHooks);
			instance.features.putAll(contextConfig.features);
			instance.permissions.putAll(contextConfig.permissions);
			instance.projectTemplatePermissions.putAll(contextConfig.projectTemplatePermissions);
			instance.realms.putAll(contextConfig.realms);
			instance.syncRolesDefault.addAll(contextConfig.syncRolesDefault);
			instance.toolTypes.addAll(contextConfig.toolTypes);
			
	        // Checked after the union, so the wildcard and the context naming the same type gives
	        // size 1, while two different names throw.
	        if (instance.toolTypes.size() > 1) {
	        	throw new UnsupportedOperationException("Only one toolType is supported.");
	        }
		}
		
        /**
         * Order matters: updateUsers looks roles up with getRole and skips any that do not exist,
         * so roles must first be created by updateRealms and updatePermissions; tools come last
         * because their owners are looked up as users.
         */
        public void updatePersistence() {
            logger.debug("updatePersistence...");
            instance.updateRealms();
            instance.updatePermissions();
            instance.updateUsers();
            instance.updateTools();
        }

        /**
         * Holds the private-client config and publicConfig, plus sync roles; the constructor
         * leaves publicConfig null.
         */
        public static class RealmConfig {
            private JsonObject config;
            private JsonObject publicConfig;
            private List<String> syncRoles;
            
            public RealmConfig(JsonObject config, List<String> syncRoles) {
                this.config = config;
                this.syncRoles = syncRoles;
            }
            
            public JsonObject getConfig() {
                return config;
            }
            
            public JsonObject getPublicConfig() {
                return publicConfig;
            }
            
            public List<String> getSyncRoles() {
                return syncRoles;
            }
        }

        /**
         * Gets a UserDAO from DAOs and passes it to the private overload.
         */
        public void updatePermissions() {
            DAOs.consumeWith(UserDAO.class, this::updatePermissions);
        }

        /**
         * Everything runs in one transaction; roles get their permissions while managed, and
         * project role templates are merged explicitly.
         */
        private void updatePermissions(UserDAO uDao) {
            uDao.inTransaction(em -> {
                for (Map.Entry<String,List<String>> entry : permissions.entrySet()) {
                    SelsavelRole role = uDao.getOrCreateRole(entry.getKey());
                    entry.getValue().forEach(role::addPermission);
                }
                for (Map.Entry<String,List<String>> entry : projectTemplatePermissions.entrySet()) {
                    ProjectRoleTemplateEntity role = uDao.getOrCreateProjectRole(entry.getKey());
                    entry.getValue().forEach(role::addPermission);
                    em.merge(role);
                }
            });
        }

        /**
         * The DAO is closed by try-with-resources.
         */
        private void updateUsers() {
            try (UserDAO udao = new UserDAO()) {
                updateUsers(udao);
            }
        }

        /**
         * Checks the default realm users first, then in one transaction creates each missing user,
         * ensures its realm, and sets its default customer manager, password and roles.
         */
        private void updateUsers(UserDAO udao) {
            logger.debug(DebugTools.entry());
            SelsavelRealm.checkDefaultRealmUsers(udao);
            
            CustomerManagerDAO realmDao = new CustomerManagerDAO(udao.getEm());
            realmDao.inTransaction(em -> {
            
                for (UserInfo entry : users.values()) {
    
                    logger.info("update user: {}",entry.login);
                    if (udao.findByLogin(entry.login) == null) {
                        udao.createCustomerUser(entry.login, entry.password);
                    }
                    SelsavelUser user = udao.findByLogin(entry.login);
                    
                    if (realmDao.getByName(entry.customerManager) == null) {
                        logger.info("create realm: {}",entry.customerManager);
                        // The first customerManagers entry with a matching id supplies the owner,
                        // who must already exist as a user.
                        Optional<CustomerRealmInfo> realmEntry = customerManagers.stream().filter(cm -> cm.id.equals(entry.customerManager)).findFirst();
                        if (!realmEntry.isPresent()) {
                            logger.error("unknown realm <"+entry.customerManager+"> for user "+entry.login);
                        } else {
                            SelsavelUser realmOwner = udao.findByLogin(realmEntry.get().ownerLogin);
                            if (realmOwner != null) {
                                // makeRealm creates the realm through a separate DAO; merge brings
                                // the result into this persistence context before the user is
                                // refreshed.
                                CustomerManager newRealm = makeRealm(entry.customerManager,realmOwner);
                                udao.merge(newRealm);
                                udao.refresh(user);
                            } else {
                                logger.error("unknown realm owner '{}' of realm {}",realmEntry.get().ownerLogin,entry.customerManager);
                            }
                        }
                    }
                    // Queried again after any creation; if the realm could not be created, this is
                    // null and the user's default customer manager is set to null.
                    CustomerManager realm = realmDao.getByName(entry.customerManager);
                    user.setDefaultCustomerManager(realm);
                    
                    if (entry.password != null && !entry.password.isEmpty())
                        user.updatePassword(entry.password);
                    // Roles are never created here; unknown names are logged and skipped.
                    for (String role : entry.roles) {
                        SelsavelRole userRole = udao.getRole(role);
                        if (userRole != null) {
                            user.addRole(userRole);
                        } else {
                            logger.error("unknown role <{}> for user {}",role,entry.login);
                        }
                    }
                }
            });
        }

		/**
		 * Returns the internal list itself, so changes made by callers change the config.
		 */
		public Collection<UserCreationHook<?>> getUserCreationHooks() {
			return this.userCreationHooks;
		}

		/**
		 * Requires the JVM system property "autologin" to be exactly "true"; unlike hasFeature,
		 * the comparison is case-sensitive.
		 */
		public void enableAutoLogin(String user) {
			if (!"true".equals(System.getProperty("autologin")))
				throw new IllegalStateException("JVM does not support autologin");
			this.autoLoginUser = user;
		}

		public String getAutoLoginUser() {
		    return this.autoLoginUser;
		}

		/**
		 * A read-only view, which still shows later changes to the set.
		 */
		public Collection<String> getSyncRolesDefault() {
		    return Collections.unmodifiableSet(syncRolesDefault);
		}
		
		/**
		 * Same order as updatePersistence, but every DAO shares the given entity manager and none
		 * is closed here.
		 */
		public void initBaseData(SelsavelEntityManager entityManager) {
			logger.info("init base data...");

			logger.info("...base realms");
			instance.updateRealms(new CustomerManagerDAO(entityManager));
			logger.info("...permission");
			instance.updatePermissions(new UserDAO(entityManager));
			logger.info("...base users");
			instance.updateUsers(new UserDAO(entityManager));
			logger.info("...base tool");
			instance.updateTools(new UserDAO(entityManager));
			logger.info("done initializing base data");
		}
		
		/**
		 * Requires a globalPersistence entry in some merged part. Each of the four JDBC keys is
		 * replaced by database.driver, database.url, database.user or database.password when that
		 * system property is set; setting database.url, for example, replaces the configured URL.
		 */
		public Map<String, String> getGlobalPersistenceSettings() {
			Map<String, String> properties = new HashMap<>(globalPersistence.getProperties());
			
			// overwrite properties by system properties
			properties.put("javax.persistence.jdbc.driver", System.getProperty("database.driver", properties.get("javax.persistence.jdbc.driver")));
			properties.put("javax.persistence.jdbc.url", System.getProperty("database.url",properties.get("javax.persistence.jdbc.url")));
			properties.put("javax.persistence.jdbc.user",System.getProperty("database.user",properties.get("javax.persistence.jdbc.user")));
			properties.put("javax.persistence.jdbc.password", System.getProperty("database.password",properties.get("javax.persistence.jdbc.password")));

			return properties;
		}
		
	}
	
	/**
	 * Creates the realm in a one-off CustomerManagerDAO obtained through DAOs and returns the
	 * created entity.
	 */
	public static CustomerManager makeRealm(final String realmId, final SelsavelUser owner) {
		return DAOs.with(CustomerManagerDAO.class, dao -> dao.createRealm(realmId, owner));
	}

	/**
	 * Uses and closes its own DAO, separate from any caller's persistence context.
	 */
	public static void updateRealm(CustomerManager realm, SelsavelUser owner) {
        CustomerManagerDAO realmDao = new CustomerManagerDAO();
        realmDao.updateRealm(realm, owner);
        realmDao.close();
	}

	/**
	 * Clears the instance so the next init reloads the file; get() throws until then.
	 */
	public static void close() {
		instance = null;
	}
	
}
