/*
 * Spring service that exposes build metadata from an optional git.properties, the server's startup
 * time and the "context" system property.
 */
package de.selsavel.server.tools;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

@Service
@PropertySource(value = "git.properties", ignoreResourceNotFound = true)
public class ServerInformationService {

    private static ServerInformationService instance;

    private OffsetDateTime serverStartupTime;


    /**
     * The #{null} default leaves the field null when the property, or the whole git.properties
     * file, is absent.
     */
    @Value("${git.commit.id.abbrev:#{null}}")
    private String commitId;

    @Value("${git.build.time:#{null}}")
    private String buildTime;
    
    @Value("${git.build.version:#{null}}")
    private String buildVersion;

    @Deprecated
    public static synchronized ServerInformationService instance() {
        if (instance != null) {
            return instance;
        }
        instance = new ServerInformationService();
        return instance;
    }


    public String getCommitId() {
        return commitId;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public String getBuildVersion() {
        return buildVersion;
    }
    

    /**
     * Runs once after injection; before that, getServerStartupTime returns null. The time is
     * recorded in UTC.
     */
    @PostConstruct
    public void serverStarted(){
        serverStartupTime = OffsetDateTime.now(ZoneOffset.UTC);
    }

    public OffsetDateTime getServerStartupTime() {
        return serverStartupTime;
    }

    public String getContext(){
        return System.getProperty("context", "N/A");
    }
    
}
