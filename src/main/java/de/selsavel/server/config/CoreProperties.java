package de.selsavel.server.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under the prefix "app.selsavel"; the field defaults below apply when a
 * property is not set.
 */
@Component
@ConfigurationProperties("app.selsavel")
public class CoreProperties {

	private String context;
	/**
	 * Defaults to true; set to false to keep running after an initialization error.
	 */
	private boolean exitOnInitError = true;
	private boolean disableDBCheck = false;
	private boolean addDemoProject = false;
	/**
	 * Independent of addDemoProject; both flags can be set at the same time.
	 */
	private boolean addDemo = false; // if no demo project but still some data is needed
	/**
	 * Defaults to true, so demo mode has to be switched on explicitly.
	 */
	private boolean productionMode = true;

	public boolean isAddDemo() {
		return addDemo;
	}
	public void setAddDemo(boolean addDemo) {
		this.addDemo = addDemo;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) { this.context = context;}

	public boolean isExitOnInitError() {
		return exitOnInitError;
	}
	public void setExitOnInitError(boolean exitOnInitError) {
		this.exitOnInitError = exitOnInitError;
	}
	public boolean isDisableDBCheck() {
		return disableDBCheck;
	}
	public void setDisableDBCheck(boolean disableDBCheck) {
		this.disableDBCheck = disableDBCheck;
	}
	/**
	 * If true will create a demo project upon app start.
	 * @return
	 */
	public boolean isAddDemoProject() {
		return addDemoProject;
	}
	public void setAddDemoProject(boolean addDemo) {
		this.addDemoProject = addDemo;
	}

	/**
	 * Choose demo or production mode.
	 * @param productionMode
	 */
	public void setProductionMode (boolean productionMode){this.productionMode = productionMode;}

	/**
	 * Choose demo or production mode.
	 */
	public boolean isProductionMode(){return productionMode;}
}
