/*
 * Stand-in for the Active Directory of the realm "corp.local" in servercontextconfig.json:
 * UnboundID's in-memory directory server on localhost:10389 with AD's user attributes
 * (sAMAccountName, userPrincipalName, memberOf, objectCategory; schema checks off), accepting binds by
 * user principal name (anna@corp.local) as AD does. It also holds the directory of the realm "selsavel":
 * the organizational unit OU=Selsavel, whose users have the principal name suffix "selsavel", and the
 * service account the realm lists them with. Not part of the build (UnboundID is a test
 * dependency); run it on its own:
 *
 *   java -cp ~/.m2/repository/com/unboundid/unboundid-ldapsdk/6.0.11/unboundid-ldapsdk-6.0.11.jar \
 *        stubs/ad-standin/ADStandIn.java [port]
 */
package adstandin;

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
 * Users: anna/anna (group Selsavel Admins), ben/ben (Selsavel Users), carl/carl (no Selsavel group);
 * in OU=Selsavel dora/dora (Selsavel Users) and the tool accounts vlx1, sph1, iep1 (Selsavel Tools).
 */
public class ADStandIn {

	private static final String DOMAIN = "corp.local";
	private static final String BASE = "DC=corp,DC=local";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				if (name.contains("@")) {
					SearchResultEntry entry = server[0].searchForEntry(BASE, SearchScope.SUB,
							Filter.createEqualityFilter("userPrincipalName", name));
					request.setRequest(new SimpleBindRequest(entry == null ? "CN=unknown," + BASE : entry.getDN(),
							request.getRequest().getPassword().getValue()));
				}
			}
		});
		server[0] = new InMemoryDirectoryServer(config);
		server[0].add(new Entry("dn: " + BASE, "objectClass: top", "objectClass: domain"));
		server[0].add(new Entry("dn: OU=Users," + BASE, "objectClass: top", "objectClass: organizationalUnit"));
		server[0].add(new Entry("dn: OU=Groups," + BASE, "objectClass: top", "objectClass: organizationalUnit"));
		server[0].add(new Entry("dn: OU=Selsavel," + BASE, "objectClass: top", "objectClass: organizationalUnit"));
		for (String group : new String[] { "Selsavel Admins", "Selsavel Users", "Selsavel Tools" }) {
			server[0].add(new Entry("dn: CN=" + group + ",OU=Groups," + BASE, "objectClass: top", "objectClass: group"));
		}
		addUser(server[0], "anna", "Selsavel Admins", "OU=Users", DOMAIN);
		addUser(server[0], "ben", "Selsavel Users", "OU=Users", DOMAIN);
		addUser(server[0], "carl", null, "OU=Users", DOMAIN);
		addUser(server[0], "dora", "Selsavel Users", "OU=Selsavel", "selsavel");
		for (String tool : new String[] { "vlx1", "sph1", "iep1" }) {
			addUser(server[0], tool, "Selsavel Tools", "OU=Selsavel", "selsavel");
		}
		// the service account of the realm "selsavel": not a person, so no realm lists it
		server[0].add(new Entry("dn: CN=selsavel-svc,OU=Users," + BASE, "objectClass: top", "objectClass: user",
				"sAMAccountName: selsavel-svc", "userPrincipalName: selsavel-svc@" + DOMAIN, "userPassword: selsavel-svc"));
		server[0].startListening();
		System.out.println("Active Directory stand-in for " + DOMAIN + " at ldap://localhost:" + port + " (search base " + BASE + ")");
	}

	/** Adds a person whose password is its account name, below the unit and with the principal name suffix. */
	private static void addUser(InMemoryDirectoryServer server, String account, String group, String unit, String suffix)
			throws LDAPException {
		Entry entry = new Entry("CN=" + account + "," + unit + "," + BASE);
		entry.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
		entry.addAttribute("objectCategory", "person");
		entry.addAttribute("cn", account);
		entry.addAttribute("sAMAccountName", account);
		entry.addAttribute("userPrincipalName", account + "@" + suffix);
		entry.addAttribute("userPassword", account);
		// memberOf is stored on the user here and the group entries list no members; in AD
		// memberOf is derived from each group's member attribute and cannot be written.
		if (group != null) {
			entry.addAttribute("memberOf", "CN=" + group + ",OU=Groups," + BASE);
		}
		server.add(entry);
	}
}
