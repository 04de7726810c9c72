/*
 * Shows one picture, scaled to fit and centred on a white background, inside a maximizable view.
 * initGUI builds the ScaleImage, loads a PNG from the class path through setImage and makes the
 * image the view's content. Callers can later swap the source with setImage.
 */
package de.selsavel.server.uielements.widgets.assets;

import com.vaadin.server.ClassResource;
import com.vaadin.server.Resource;

import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.alump.scaleimage.ScaleImage;
import org.vaadin.alump.scaleimage.css.BackgroundColor;
import org.vaadin.alump.scaleimage.css.BackgroundCssValue;
import org.vaadin.alump.scaleimage.css.BackgroundPositionX;
import org.vaadin.alump.scaleimage.css.BackgroundPositionY;
import org.vaadin.alump.scaleimage.css.BackgroundRepeat;
import org.vaadin.alump.scaleimage.css.BackgroundSize;

/**
 * Illustrative picture of the current measurement locations group
 */
public class MeasurementLocationsPictureWidget
      extends AbstractView<MeasurementLocationsPictureWidget.Configuration> {
   private static final long serialVersionUID = -2814795794658382950L;
   @SuppressWarnings("unused")
   private static final Logger logger = LoggerFactory
         .getLogger(MeasurementLocationsPictureWidget.class);
   /**
    * Assigned only in initGUI, so setImage may be called only after initGUI has run.
    */
   private ScaleImage picture;

   public MeasurementLocationsPictureWidget(final AbstractPerspective parent,
                                            final UserInteractionController diagController) {
      super(parent, diagController, "widget.caption.mlocspicture", AbstractUIElement.MaximizeButton.BORDERLESS);
   }

   /**
    * An empty configuration that only satisfies the view's generic type parameter.
    */
   public static final class Configuration implements ViewConfiguration {
   }

   @Override
   protected void initGUI() {
      // Runs the base initialization first, then replaces the content with the picture.
      super.initGUI();
      picture = new ScaleImage();
      // CONTAIN scales the image to fit entirely inside the widget while keeping its aspect ratio;
      // no-repeat and centring stop tiling and leave white margins.
      picture.setCssValues(new BackgroundCssValue[] { BackgroundSize.CONTAIN, BackgroundRepeat.NO_REPEAT,
            BackgroundPositionX.CENTER,
            BackgroundPositionY.CENTER, new BackgroundColor("WHITE") });
      picture.setSizeFull();
      // demo picture
      ClassResource pic = new ClassResource(
            "/de/selsavel/server/uielements/widgets/demo_mlocs_machine.png");
      setImage(Optional.of(pic));
      setContent(picture);
      setSizeFull();
   }

   public void setImage(Optional<Resource> image) {
      // The source is cleared first, so an empty Optional leaves the widget blank instead of
      // showing the previous image.
      picture.setSource(null);
      image.ifPresent(resource -> picture.setSource(resource));
   }

   protected String getHelpTooltip() {
      return Localizer
            .text("configuration.measurementLocationPicture.infoPopup.text");
   }
}
