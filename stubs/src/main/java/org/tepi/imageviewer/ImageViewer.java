/*
 * Stand-in for the ImageViewer add-on (org.tepi.imageviewer), written from the project's calls.
 */
package org.tepi.imageviewer;

import com.vaadin.event.MouseEvents;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.shared.Registration;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.alump.scaleimage.ScaleImage;
import org.vaadin.alump.scaleimage.css.BackgroundPositionX;
import org.vaadin.alump.scaleimage.css.BackgroundPositionY;
import org.vaadin.alump.scaleimage.css.BackgroundSize;

/**
 * A carousel of images: a large centre image with {@code sideImageCount} smaller images on each side,
 * between back and forward buttons. Clicking a side image or a button rotates the images and fires an
 * {@link ImageSelectedEvent}.
 * <p>
 * As the add-on does, the selected index the viewer reports (and {@link #setCenterImageIndex(int)}
 * takes) is that of the slot left of the centre: the image shown in the centre is
 * {@code (selectedIndex + 1) % imageCount}.
 */
public class ImageViewer extends CustomComponent {

	/** Fired when the selected image changes. */
	public static class ImageSelectedEvent extends Component.Event {
		private final int selectedImageIndex;

		public ImageSelectedEvent(ImageViewer source, int selectedImageIndex) {
			super(source);
			this.selectedImageIndex = selectedImageIndex;
		}

		/** @return the selected index (the slot left of the centre image), -1 without images */
		public int getSelectedImageIndex() {
			return selectedImageIndex;
		}
	}

	/** Listener for image selection. */
	@FunctionalInterface
	public interface ImageSelectionListener extends Component.Listener {

		void imageSelected(ImageSelectedEvent event);

		@Override
		default void componentEvent(Component.Event event) {
			if (event instanceof ImageSelectedEvent) {
				imageSelected((ImageSelectedEvent) event);
			}
		}
	}

	private final HorizontalLayout root = new HorizontalLayout();
	private final List<ImageSelectionListener> listeners = new ArrayList<>();
	private List<? extends Resource> images = new ArrayList<>();
	private int selectedIndex = -1;
	private int sideImageCount = 2;
	private float sideImageRelativeWidth = 0.5f;
	private float centerImageRelativeWidth = 0.5f;
	private boolean hiLiteEnabled = true;
	private boolean animationEnabled = true;

	public ImageViewer() {
		root.setSpacing(false);
		root.setMargin(false);
		setCompositionRoot(root);
		setWidth(getWidth(), getWidthUnits());
		setHeight(getHeight(), getHeightUnits());
	}

	/** Sets the images; the selection moves to the first slot if it is out of range. */
	public void setImages(List<? extends Resource> images) {
		this.images = images == null ? new ArrayList<>() : new ArrayList<>(images);
		if (selectedIndex < 0 || selectedIndex >= this.images.size()) {
			selectedIndex = this.images.isEmpty() ? -1 : 0;
		}
		render();
	}

	/** Selects an image (see the class comment for the index) and fires the selection event. */
	public void setCenterImageIndex(int index) {
		if (images.isEmpty()) {
			selectedIndex = -1;
		} else {
			selectedIndex = Math.floorMod(index, images.size());
		}
		render();
		fireSelection();
	}

	public void setSideImageCount(int count) {
		this.sideImageCount = Math.max(0, count);
		render();
	}

	/** Sets the share of the width all side images take together. */
	public void setSideImageRelativeWidth(float width) {
		this.sideImageRelativeWidth = width;
		render();
	}

	/** Sets the share of the width the centre image takes. */
	public void setCenterImageRelativeWidth(float width) {
		this.centerImageRelativeWidth = width;
		render();
	}

	/** Highlighting marks the centre image with a border style. */
	public void setHiLiteEnabled(boolean enabled) {
		this.hiLiteEnabled = enabled;
		render();
	}

	/** Kept for the add-on's API; this viewer changes images without animation. */
	public void setAnimationEnabled(boolean enabled) {
		this.animationEnabled = enabled;
	}

	public Registration addListener(ImageSelectionListener listener) {
		listeners.add(listener);
		return () -> listeners.remove(listener);
	}

	/** Moves the selection by the given number of slots. */
	private void rotate(int by) {
		if (!images.isEmpty()) {
			setCenterImageIndex(selectedIndex + by);
		}
	}

	private void fireSelection() {
		ImageSelectedEvent event = new ImageSelectedEvent(this, selectedIndex);
		new ArrayList<>(listeners).forEach(l -> l.imageSelected(event));
	}

	private void render() {
		root.removeAllComponents();
		int count = images.size();
		Button backButton = new Button(VaadinIcons.ANGLE_LEFT);
		backButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
		backButton.addClickListener((Button.ClickListener) e -> rotate(-1));
		Button forwardButton = new Button(VaadinIcons.ANGLE_RIGHT);
		forwardButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
		forwardButton.addClickListener((Button.ClickListener) e -> rotate(1));
		backButton.setEnabled(count > 1);
		forwardButton.setEnabled(count > 1);
		root.addComponent(backButton);
		root.setComponentAlignment(backButton, Alignment.MIDDLE_LEFT);
		if (count > 0) {
			int center = (selectedIndex + 1) % count;
			// no image is shown twice: the side slots are limited by the number of other images
			int side = Math.min(sideImageCount, (count - 1) / 2);
			float sideRatio = side == 0 ? 0 : sideImageRelativeWidth / (2 * side);
			for (int offset = -side; offset <= side; offset++) {
				final int shift = offset;
				ScaleImage image = new ScaleImage();
				image.setCssValues(BackgroundSize.CONTAIN, BackgroundPositionX.CENTER, BackgroundPositionY.CENTER);
				image.setSource(images.get(Math.floorMod(center + offset, count)));
				image.setSizeFull();
				if (offset == 0) {
					if (hiLiteEnabled) {
						image.addStyleName("imageviewer-hilite");
					}
				} else {
					image.addStyleName("imageviewer-side");
					image.addClickListener((MouseEvents.ClickListener) e -> rotate(shift));
				}
				root.addComponent(image);
				root.setExpandRatio(image, offset == 0 ? centerImageRelativeWidth : sideRatio);
			}
		}
		root.addComponent(forwardButton);
		root.setComponentAlignment(forwardButton, Alignment.MIDDLE_RIGHT);
	}

	@Override
	public void setWidth(float width, Unit unit) {
		super.setWidth(width, unit);
		if (root != null) {
			root.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	@Override
	public void setHeight(float height, Unit unit) {
		super.setHeight(height, unit);
		if (root != null) {
			root.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}
}
