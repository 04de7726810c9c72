package security;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import de.selsavel.server.connect.DataAcquisitionAssetEntityTemplateType;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.realms.RealmConnectors;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.ToolService;

import java.net.InetAddress;

/**
 * The Active Directory of the shipped settings for tests (ADConfig.json, the realms corp.local and
 * selsavel of servercontextconfig.json): UnboundID's in-memory directory server on localhost:10389,
 * started once for all tests, holding users with AD's attributes (sAMAccountName, userPrincipalName,
 * memberOf; schema checks off) and accepting binds by user principal name, as AD does. The realm
 * selsavel lists the unit OU=Selsavel with the service account selsavel-svc@corp.local.
 */
public final class InMemoryActiveDirectory {

	private static final String DOMAIN = "corp.local";
	private static final String BASE = "DC=corp,DC=local";

	/**
	 * There is only one server per JVM: the port is fixed and the server is never stopped, so a
	 * second instance could not listen.
	 */
	private static InMemoryActiveDirectory shared;

	private final InMemoryDirectoryServer server;

	private InMemoryActiveDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// Without a schema the directory accepts AD attributes such as sAMAccountName,
		// userPrincipalName, memberOf and objectCategory, which the default schema does not
		// define.
		config.setSchema(null);
		// The port has to match the settings the realms read; if it is taken, every test that uses
		// shared() fails.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 10389, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				// AD accepts a user principal name as the bind name, but this server needs a DN,
				// so names containing '@' are resolved first.
				String name = request.getRequest().getBindDN();
				if (name.contains("@")) {
					// server is read at bind time; it is assigned below before startListening, so
					// no bind sees it null.
					SearchResultEntry entry = server.searchForEntry(BASE, SearchScope.SUB,
							Filter.createEqualityFilter("userPrincipalName", name));
					// An unknown principal name is sent as a DN that no entry has, so the bind is
					// refused like a wrong password.
					request.setRequest(new SimpleBindRequest(entry == null ? "CN=unknown," + BASE : entry.getDN(),
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		// Parents must exist before their children: the base comes first, then the units, then the
		// accounts in them.
		server.add(new Entry("dn: " + BASE, "objectClass: top", "objectClass: domain"));
		for (String unit : new String[] { "Users", "Groups", "Selsavel" }) {
			server.add(new Entry("dn: OU=" + unit + "," + BASE, "objectClass: top", "objectClass: organizationalUnit"));
		}
		// The service account that the realm selsavel binds with; unlike the accounts from add it
		// has no person classes or objectCategory, and its password is its name.
		server.add(new Entry("dn: CN=selsavel-svc,OU=Users," + BASE, "objectClass: user",
				"userPrincipalName: selsavel-svc@" + DOMAIN, "userPassword: selsavel-svc"));
		server.startListening();
	}

	/**
	 * Synchronized so that test classes running at the same time still start only one server.
	 */
	public static synchronized InMemoryActiveDirectory shared() throws Exception {
		if (shared == null) {
			shared = new InMemoryActiveDirectory();
		}
		return shared;
	}

	/** @return the distinguished name of a group, e.g. "CN=Selsavel Users,OU=Groups,DC=corp,DC=local" */
	public String group(String name) {
		return "CN=" + name + ",OU=Groups," + BASE;
	}

	/** Adds a person of corp.local with the account name, the principal name account@corp.local and the groups. */
	public void addUser(String accountName, String password, String... groups) throws LDAPException {
		add("OU=Users", accountName, DOMAIN, password, groups);
	}

	/** Adds a tool account of the realm selsavel (group Selsavel Tools), listed as account@selsavel. */
	public void addSelsavelTool(String accountName) throws LDAPException {
		// The password is the account name, and the login is account@selsavel.
		add("OU=Selsavel", accountName, "selsavel", accountName, group("Selsavel Tools"));
	}

	/**
	 * Adds a tool to the project as the logged-in administrator does under Project permissions, Measurement
	 * devices: the tool account is put into the directory, listed through his realm's connector and
	 * assigned in one transaction on the project's realm. The tool logs in with its account name as password.
	 *
	 * @return the tool id account@selsavel
	 */
	public static String addToolToProject(String accountName, CustomerProject project) throws Exception {
		shared().addSelsavelTool(accountName);
		// Needs a logged-in subject whose realm connector lists the tools of selsavel; orElseThrow
		// fails when the new account is not listed.
		UserSummary tool = RealmConnectors.create(Subjects.getCurrentUser().getDefaultCustomerManager()).orElseThrow()
				.listUsersWithRole("tool").filter(t -> t.getLogin().equals(accountName + "@selsavel")).findFirst().orElseThrow();
		// The tool is listed through the current user's realm but assigned in a transaction on the
		// project's realm.
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			dao.inTransaction(em -> EntityServiceFactory.create(ToolService.class, dao).createAndAssignTool(project, tool,
					DataAcquisitionAssetEntityTemplateType.VLX_DEFAULT));
		}
		return tool.getLogin();
	}

	private void add(String unit, String accountName, String suffix, String password, String... groups) throws LDAPException {
		// The CN is the account name, so adding the same name twice to one unit fails because the
		// entry exists.
		Entry entry = new Entry("CN=" + accountName + "," + unit + "," + BASE);
		entry.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
		entry.addAttribute("objectCategory", "person");
		entry.addAttribute("cn", accountName);
		entry.addAttribute("sAMAccountName", accountName);
		entry.addAttribute("userPrincipalName", accountName + "@" + suffix);
		entry.addAttribute("userPassword", password);
		if (groups.length > 0) {
			entry.addAttribute("memberOf", groups);
		}
		server.add(entry);
	}
}
