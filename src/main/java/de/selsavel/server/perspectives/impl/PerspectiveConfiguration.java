/*
 * Holds one perspective's settings: a tree of LayoutConfiguration nodes plus icon, default and
 * activatable flags, permission, sort order and item visibility. Only getters are declared, so the
 * values are set from outside the class. GenericPerspectiveProvider reads the permission and the
 * item visibility for its access checks.
 */
package de.selsavel.server.perspectives.impl;

import com.google.gson.JsonObject;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;

import java.util.ArrayList;
import java.util.List;

public class PerspectiveConfiguration {
	/**
	 * One node of the layout tree; content holds child nodes, so layouts nest recursively to any
	 * depth.
	 */
	public static class LayoutConfiguration {
		private final List<LayoutConfiguration> content = new ArrayList<>();
		private String id;
		private LayoutConfigurationType type;
		private String width;
		private String height;
		/**
		 * Boxed, so an unset expand ratio stays null, distinct from 0, while splitPosition is
		 * primitive and defaults to 0.
		 */
		private Float expandRatio;
		private float splitPosition;
		private String viewClass;
		private JsonObject configuration;
		/**
		 * Minimum sizes stay 0 when not configured.
		 */
		private int minWidth = 0;
		private int minHeight = 0;
		private String cssClass;
		public JsonObject getConfiguration() {
			return configuration;
		}
		public List<LayoutConfiguration> getContent() {
			return content;
		}
		public String getHeight() {
			return height;
		}
		public float getSplitPosition() {
			return splitPosition;
		}
		public String getId() {
			return id;
		}
		public LayoutConfigurationType getType() {
			return type;
		}
		public String getViewClass() {
			return viewClass;
		}
		public String getWidth() {
			return width;
		}
		public int getMinWidth() {
			return minWidth;
		}
		public int getMinHeight() {
			return minHeight;
		}
		public Float getExpandRatio() {
			return expandRatio;
		}
		public String getCssClass() {
			return cssClass;
		}
	}

    public static enum LayoutConfigurationType {
        Horizontal, Vertical, View, Extension, HorizontalFixed, VerticalFixed, CSS
    }

    public static enum ItemVisibility {
        WHEN_AUTHENTICATED, WHEN_AUTHORIZED
    }
    
    private LayoutConfiguration layout;
    private VaadinIcons icon;
    private boolean isDefault;
    /**
     * Perspectives count as activatable unless configured otherwise.
     */
    private boolean isActivatable = true;
    private String permission;
    protected int sortingOrder = 0;
    /**
     * Stays null when not configured; the provider's item check then falls through to the project
     * permission check.
     */
    private ItemVisibility itemVisibility;
	public LayoutConfiguration getLayout() {
		return layout;
	}
	/**
	 * The VaadinIcons value is handed out as a generic Resource.
	 */
	public Resource getIconResource() {
		return icon;
	}
	public boolean isDefault() {
		return isDefault;
	}
	public boolean isActivatable() {
		return isActivatable;
	}
	public String getPermission() {
		return permission;
	}

	public ItemVisibility getItemVisibility() {
		return itemVisibility;
	}
	public int getSortingOrder() {
		return sortingOrder;
	}
    
    
}
