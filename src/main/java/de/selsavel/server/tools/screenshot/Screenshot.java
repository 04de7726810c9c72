/*
 * Server side of a JavaScript component that captures the element named by the shared state's
 * target on the client, and either copies it to the clipboard or sends it back to the server as an
 * image. Calls go to the client through ScreenshotRpc, and the client answers through the two
 * functions registered in the constructor. Image bytes are kept in a map keyed by a random id. A
 * listener stored under the same id runs when those bytes arrive. When the browser check fails,
 * the clipboard request falls back to fetching the image and showing it in a modal window.
 */
package de.selsavel.server.tools.screenshot;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.StreamResource;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.communication.ClientRpc;
import com.vaadin.shared.ui.JavaScriptComponentState;
import com.vaadin.ui.AbstractJavaScriptComponent;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

@JavaScript({ "html2canvas.js", "screenshot-connector.js" })
public class Screenshot extends AbstractJavaScriptComponent {

	// Decoded image bytes, keyed by the id that screenshotToBlob generated and the client echoes
	// back.
	private final HashMap<String, byte[]> screenshotMap = new HashMap<>();
	private final HashMap<String, ValueChangeListener> listeners = new HashMap<>();
	
	public static class ScreenshotState extends JavaScriptComponentState {
		public String target;
	}

	public Screenshot() {
		addFunction("notifyUser", answer -> notifyOnFinished(answer.getBoolean(0)));

		addFunction("addScreenshot", answer -> {
			Base64.Decoder dec = Base64.getDecoder();
			// The client sends a data URL, and the text after the comma is the Base64 payload, so
			// index 1 of the split drops the media-type prefix before decoding.
			byte[] blob = dec.decode(answer.getString(1).split(",")[1]);
			screenshotMap.put(answer.getString(0), blob);
			// Runs the listener registered under this id only after the bytes are stored, so a
			// listener calling getBlob finds them.
			listeners.get(answer.getString(0)).valueChange();;
		});
	}

	public interface ScreenshotRpc extends ClientRpc {
		void screenshotToClipboard(String target);
		void screenshotToDataURL(String id, String target);
	}

	public interface ValueChangeListener extends Serializable {
		void valueChange();
	}

	public void addValueChangeListener(String id, ValueChangeListener listener) {
		listeners.put(id, listener);
	}
	
	public void setTarget(String target) {
		getState().target = target;
	}

	public void screenshotToClipboard() {
		if (!isBrowserSupported()) {
			Notify.warn(Localizer.text("screenshot.notsupported.caption"), Localizer.text("screenshot.notsupported.description"));
			// Fallback path: request the image under a fresh id and open it in a window once the
			// client delivers it through addScreenshot.
			showScreenshot(screenshotToBlob());
			return;
		}
		
		getRpcProxy(ScreenshotRpc.class).screenshotToClipboard(getState().target);
	}

	@Override
	protected ScreenshotState getState() {
		return (ScreenshotState) super.getState();
	}

	public String screenshotToBlob() {
		String id = UUID.randomUUID().toString();
		// The RPC is queued while holding the session lock, and the id is returned at once, before
		// any image exists, so callers must wait for the listener registered under it.
		getUI().getSession().accessSynchronously(() -> {
			getRpcProxy(ScreenshotRpc.class).screenshotToDataURL(id, getState().target);
		});

		return id;
	}

	public void notifyOnFinished(boolean success) {
		if (success) {
			Notify.thanks(Localizer.text("screenshot.success.caption"), Localizer.text("screenshot.success.description"));
		} else {
			Notify.error(Localizer.text("screenshot.failure.caption"), Localizer.text("screenshot.failure.description"));
		}
	}

	private void showScreenshot(String screenshotId) {
		addValueChangeListener(screenshotId, () -> {
			Window popUp = new Window();
			
			Image content = new Image("", new StreamResource(() -> new ByteArrayInputStream(getBlob(screenshotId)), ""));

			popUp.setContent(content);
			popUp.setModal(true);
			popUp.setWidth("50%");
			popUp.center();
	        
	        UI.getCurrent().addWindow(popUp);
		});
	}
	
	public byte[] getBlob(String id) {
		return screenshotMap.get(id);
	}
	
	private boolean isBrowserSupported() {
		WebBrowser browser = UI.getCurrent().getPage().getWebBrowser();
		// Chrome needs a major version above 66 (66 fails, 67 passes) and Edge 79 or newer; any
		// Opera version passes.
		return (browser.isChrome() && browser.getBrowserMajorVersion() > 66)
				|| (browser.isEdge() && browser.getBrowserMajorVersion() >= 79) || browser.isOpera();
	}

}
