/*
 * Maps diagnosis object types and assets to picture files below the WEB-INF folder of the Vaadin
 * base directory and hands them out as Vaadin Image components, Resources or AWT BufferedImages.
 * Every path starts from getStaticResourcePath, which needs a current VaadinService and otherwise
 * returns null. The two private getIconPath overloads hold the type-to-file tables and return null
 * when a type has no picture; the public methods turn that null into a null result or an empty
 * Optional. Only getResourceforAssetID tests that the file exists before returning it.
 */
package de.selsavel.server.perspectives.impl.diagnosis;

import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinService;
import com.vaadin.ui.Image;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.logic.type.DiagnosisObjectType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for getting the Icon-Image for a DiagnosisObjekt in the GUI.<br>
 * <br>
 * For creating some custom Image for Vaadin. But Pictures must be stored in Server-Folder in WEB-INF/images<br>
 *
 */
public class DiagnosticObjectIconGenerator {

    protected final static Logger logger = LoggerFactory.getLogger(DiagnosticObjectIconGenerator.class.getName());

    public static String getStaticResourcePath() {
        VaadinService service = VaadinService.getCurrent();

        if (service == null) { // headless case
            logger.warn(
                    "Headless mode not yet supported. Pictures not found.");

            return null;
        }

        // For example, a base directory /srv/app gives "/srv/app/WEB-INF".
        return service.getBaseDirectory().getAbsolutePath() + "/WEB-INF";
    }

    /**
     * Returns an VAADIN Image for an DiagnosisObjekt.
     * 
     * @return VAADIN Image Memory in Server
     */
    public static Image getImageforDO(DiagnosisObjectType dO) {
        String iconPath = getIconPath(dO);
        logger.debug("getImageforDO: " + dO + " / " + iconPath);

        if (iconPath == null) {
            return null;
        } 
        
        FileResource resource = new FileResource(new File(iconPath));

        // The Image gets no caption, and the file is not checked for existence here.
        return new Image(null, resource);
    }
    
    /**
     * Returns an VAADIN Image for an asset.
     * 
     * @return VAADIN Image Memory in Server
     */
    public static Image getImageforAsset(AssetEntity asset) {
        String iconPath = getIconPath(asset);
        logger.debug("getImageforDO: " + asset + " / " + iconPath);

        if (iconPath == null) {
            return null;
        } 
        
        FileResource resource = new FileResource(new File(iconPath));

        return new Image(null, resource);
    }
    
    /**
     * Returns the image resource for an asset.
     * 
     * @return the resource, empty if the asset type has no image
     */
    public static Optional<Resource> getResourceforAsset(AssetEntity asset) {
        String iconPath = getIconPath(asset);
        logger.debug("getImageforDO: " + asset + " / " + iconPath);

        if (iconPath == null) {
            return Optional.empty();
        } 
        
        FileResource resource = new FileResource(new File(iconPath));

        // The resource is never null here, so the Optional is present whenever the asset type has
        // a picture, whether or not the file exists.
        return Optional.ofNullable(resource);
    }
    
    public static Optional<Resource> getResourceforAssetID(String assetID){
	    // For example, asset ID "P7" gives the WEB-INF path followed by "/images/systems/P7.gif";
	    // a missing file or a directory at that path yields an empty Optional.
	    String iconPath = getStaticResourcePath() + "/images/systems/" + assetID + ".gif";
	    logger.debug("getImageforAsset: " + assetID + " / " + iconPath);
	
	
	    File path = new File(iconPath);
	    if (!path.exists() || !path.isFile()) {
	        return Optional.empty();
	    }
	    return Optional.ofNullable(new FileResource(new File(iconPath)));
    }



    /**
     * Returns an BufferedImage for an DiagnosisObjekt.
     * 
     * @return BufferedImage, or null if it can't be read
     */
    public static BufferedImage getBufferedImageforDO(DiagnosisObjectType dO) {
        String iconPath = getIconPath(dO);

        if (iconPath != null) {
            try {
                // ImageIO.read returns null when no installed reader understands the file; a read
                // error is logged and also ends in null.
                return ImageIO.read(new File(iconPath));
            } catch (IOException e) {
                LoggerFactory.getLogger(DiagnosticObjectIconGenerator.class.getName()).
                warn("IOException thrown while reading Icon-Image!", e);
            }
        }

        return null;
    }

    private static String getIconPath(DiagnosisObjectType dO) {
        String basePath = getStaticResourcePath();
        String iconPath = null;

        // Switching on a null enum value throws NullPointerException, so dO must not be null.
        switch (dO) {
            case Machine: {
                iconPath = basePath + "/images/Maschine.png";

                break;
            }

            case Gear: {
                iconPath = basePath + "/images/Getriebe.png";

                break;
            }

            case RollerBearing: {
                iconPath = basePath + "/images/Waelzlager.png";

                break;
            }

            // Any other DiagnosisObjectType logs a warning and leaves iconPath null.
            default: {
                LoggerFactory.getLogger(DiagnosticObjectIconGenerator.class.getName()).
                warn("No appropriate DiagnosisObject selected!");

                break;
            }
        }

        return iconPath;
    }
    
    private static String getIconPath(AssetEntity asset) {
        String basePath = getStaticResourcePath();
        
        // The checks run in order, and the first type for which isA is true chooses the file, so
        // if an asset matches several types the earlier one wins; MachineSet and Machine share the
        // same photo.
        if (asset.isA(EntityType.FixedEntityType.MachineSet)){
            return basePath + "/images/assets/Machine_foto.jpg";
        }
        else if (asset.isA(EntityType.FixedEntityType.Engine)){
            return basePath + "/images/assets/Motor_foto.jpg";
        }
        else if (asset.isA(EntityType.FixedEntityType.Bearing)){
            return basePath + "/images/assets/Bearing_foto.jpg";
        }
        else if (asset.isA(EntityType.FixedEntityType.BearingSet)){
            return basePath + "/images/assets/BearingSet_foto.jpg";
        }
        else if (asset.isA(EntityType.FixedEntityType.Transmission)){
            return basePath + "/images/assets/Transmission.png";
        }
        else if (asset.isA(EntityType.FixedEntityType.Location)){
            return basePath + "/images/assets/Location.png";
        }
        else if (asset.isA(EntityType.FixedEntityType.VibrationAccelerationSensor)){
            return basePath + "/images/assets/VibrationAccelerationSensor.png";
        }
        else if (asset.isA(EntityType.FixedEntityType.MeasurementLocation)){
            return basePath + "/images/assets/MeasurementLocation_foto.jpg";
        }
        else if (asset.isA(EntityType.FixedEntityType.Machine)){
            return basePath + "/images/assets/Machine_foto.jpg";
        }
        else {
            // Types outside this list get null, which callers turn into a null Image or an empty
            // Optional.
            return null;
        }
    }

}
