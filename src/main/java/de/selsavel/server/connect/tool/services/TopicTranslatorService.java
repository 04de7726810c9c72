/*
 * Spring service that hands out fixed topic strings for device advertisements, a wildcard under
 * them, and service advertisements.
 */
package de.selsavel.server.connect.tool.services;

import org.springframework.stereotype.Service;

@Service
public class TopicTranslatorService {

    public String getDeviceAdvertisementWildcardTopic() {
        return getDeviceAdvertisementBase() + "/#";
    }

    /**
     * Protected, so a subclass can change the base and the wildcard follows it.
     */
    protected String getDeviceAdvertisementBase() {
        return "devices/advertisement";
    }

    public String getServiceAdvertisementTopic() {
        return "services/advertisement";
    }
}
