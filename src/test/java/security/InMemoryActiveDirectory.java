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

import java.net.InetAddress;

/**
 * An Active Directory for tests: UnboundID's in-memory directory server on a local port,
 * holding users with AD's attributes (sAMAccountName, userPrincipalName, memberOf; schema checks
 * off) and accepting binds by user principal name, as AD does.
 */
public final class InMemoryActiveDirectory implements AutoCloseable {

	private final String domain;
	private final String searchBase;
	private final InMemoryDirectoryServer server;

	/**
	 * @param domain the DNS domain, e.g. "corp.local", giving the search base "DC=corp,DC=local"
	 * @param port the local port to listen on
	 */
	public InMemoryActiveDirectory(String domain, int port) throws Exception {
		this.domain = domain;
		this.searchBase = "DC=" + domain.replace(".", ",DC=");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(searchBase);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				if (name.contains("@")) {
					SearchResultEntry entry = server.searchForEntry(searchBase, SearchScope.SUB,
							Filter.createEqualityFilter("userPrincipalName", name));
					request.setRequest(new SimpleBindRequest(entry == null ? "CN=unknown," + searchBase : entry.getDN(),
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.add(new Entry("dn: " + searchBase, "objectClass: top", "objectClass: domain"));
		server.add(new Entry("dn: OU=Users," + searchBase, "objectClass: top", "objectClass: organizationalUnit"));
		server.add(new Entry("dn: OU=Groups," + searchBase, "objectClass: top", "objectClass: organizationalUnit"));
		server.startListening();
	}

	/** @return the distinguished name of a group, e.g. "CN=Selsavel Users,OU=Groups,DC=ad-test,DC=local" */
	public String group(String name) {
		return "CN=" + name + ",OU=Groups," + searchBase;
	}

	/** Adds a person with the account name, the principal name account@domain and the groups. */
	public void addUser(String accountName, String password, String... groups) throws LDAPException {
		Entry entry = new Entry("CN=" + accountName + ",OU=Users," + searchBase);
		entry.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
		entry.addAttribute("objectCategory", "person");
		entry.addAttribute("cn", accountName);
		entry.addAttribute("sAMAccountName", accountName);
		entry.addAttribute("userPrincipalName", accountName + "@" + domain);
		entry.addAttribute("userPassword", password);
		if (groups.length > 0) {
			entry.addAttribute("memberOf", groups);
		}
		server.add(entry);
	}

	public String getSearchBase() {
		return searchBase;
	}

	public String getUrl() {
		return "ldap://localhost:" + server.getListenPort();
	}

	@Override
	public void close() {
		server.shutDown(true);
	}
}
