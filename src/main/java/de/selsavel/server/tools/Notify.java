/*
 * Shows Vaadin notifications on the current page, with one static helper per look. Each helper
 * builds a Notification from the caption and description, then sets its position, style names and
 * display delay, and shows it. Short-lived variants use DELAY, while the others use DELAY_FOREVER
 * and stay open until dismissed. The warn overloads chain, and the two-argument form picks top
 * center as a bar.
 */
package de.selsavel.server.tools;

import com.vaadin.server.Page;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;

public class Notify {

	/**
	 * Display time in milliseconds for the short-lived notifications, so 2500 means two and a half
	 * seconds.
	 */
	private static final int DELAY = 2500;

	public static void error(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.TOP_CENTER);
		noti.setStyleName("bar error");
		noti.setDelayMsec(DELAY);
		// Page.getCurrent() resolves the page bound to the current request thread, so these
		// helpers are meant to be called while handling a UI request.
		noti.show(Page.getCurrent());
	}

	public static void error_perm(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.TOP_RIGHT);
		noti.setStyleName("closable error");
		// DELAY_FOREVER keeps the notification open until the user closes it, which the closable
		// style name allows.
		noti.setDelayMsec(Notification.DELAY_FOREVER);
		noti.show(Page.getCurrent());
	}

	public static void error_perm_prominent(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.MIDDLE_CENTER);
		noti.setStyleName("closable error");
		noti.setDelayMsec(Notification.DELAY_FOREVER);
		noti.show(Page.getCurrent());
	}

	public static void info(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.BOTTOM_RIGHT);
		noti.setStyleName("dark  tray");
		noti.setDelayMsec(DELAY);
		noti.show(Page.getCurrent());
	}

	public static void infoBar(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.TOP_CENTER);
		noti.setStyleName("dark  bar");
		noti.setDelayMsec(DELAY);
		noti.show(Page.getCurrent());
	}

	public static void info_perm(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.TOP_RIGHT);
		// Only this helper allows HTML content, so caption and description are rendered as markup
		// here and as plain text in every other helper.
		noti.setHtmlContentAllowed(true);
		noti.setStyleName("humanized closable");
		noti.setDelayMsec(Notification.DELAY_FOREVER);
		noti.show(Page.getCurrent());
	}

	public static void info_InYourFace(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.MIDDLE_CENTER);
		noti.setStyleName("dark  closable bar");
		noti.setDelayMsec(Notification.DELAY_FOREVER);
		noti.show(Page.getCurrent());
	}

	public static void info(String caption, String description, Position position, boolean asBar) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(position);
		// With asBar false the style name is empty, leaving the theme's default notification look.
		noti.setStyleName(asBar ? "bar " : "");
		noti.setDelayMsec(DELAY);
		noti.show(Page.getCurrent());
	}

	public static void thanks(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.BOTTOM_RIGHT);
		noti.setStyleName("tray success");
		noti.setDelayMsec(DELAY);
		noti.show(Page.getCurrent());
	}

	public static void warn(String caption, String description) {
		// Delegates with top center, bar style and the default DELAY.
		warn(caption, description, Position.TOP_CENTER, true);
	}

	public static void warn(String caption, String description, Position position, boolean asBar) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(position);
		// Yields "bar warning" when asBar is true and just "warning" when it is false.
		noti.setStyleName(((asBar ? "bar " : "") + "warning"));
		noti.setDelayMsec(DELAY);
		noti.show(Page.getCurrent());
	}

	public static void warn(String caption, String description, Position position, boolean asBar, int delay) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(position);
		noti.setStyleName(((asBar ? "bar " : "") + "warning"));
		// The caller's delay in milliseconds replaces DELAY, and passing
		// Notification.DELAY_FOREVER keeps the warning open.
		noti.setDelayMsec(delay);
		noti.show(Page.getCurrent());
	}

	public static void warn_prominent(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.MIDDLE_CENTER);
		noti.setStyleName("warning");
		noti.setDelayMsec(DELAY);
		noti.show(Page.getCurrent());
	}

	public static void warnUntilClicked(String caption, String description) {
		Notification noti = new Notification(caption, description);
		noti.setPosition(Position.MIDDLE_CENTER);
		noti.setStyleName("closable warning");
		noti.setDelayMsec(Notification.DELAY_FOREVER);
		noti.show(Page.getCurrent());
	}

}
