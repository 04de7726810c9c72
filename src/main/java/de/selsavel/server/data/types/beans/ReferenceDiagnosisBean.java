/*
 * Holds one reference diagnosis as seven plain string fields, all set through the constructor and
 * each readable and replaceable through its own getter and setter pair.
 */
package de.selsavel.server.data.types.beans;

public class ReferenceDiagnosisBean {
	
	private String ID;
	private String mappedIDs;
	private String evalMethod;
	private String diagram;
	private String comment;
	private String cause;
	private String comparisonValue;
	
	/**
	 * Each argument goes through its setter instead of a direct field assignment, so construction
	 * and later updates store values the same way; nothing is validated, and nulls are kept as
	 * given.
	 */
	public ReferenceDiagnosisBean(String ID, String mappedIDs, String evalMethod, String diagram, String comment,
			String cause, String comparisonValue) {
		super();
		setID(ID);
		setMappedIDs(mappedIDs);
		setEvalMethod(evalMethod);
		setDiagram(diagram);
		setComment(comment);
		setCause(cause);
		setComparisonValue(comparisonValue);
	}
	
	public String getID() {
		return ID;
	}
	/**
	 * The parameter differs from the field only by case, so the assignment reaches the field
	 * without needing this.
	 */
	public void setID(String iD) {
		ID = iD;
	}
	public String getMappedIDs() {
		return mappedIDs;
	}
	public void setMappedIDs(String mappedIDs) {
		this.mappedIDs = mappedIDs;
	}
	public String getEvalMethod() {
		return evalMethod;
	}
	public void setEvalMethod(String evalMethod) {
		this.evalMethod = evalMethod;
	}
	public String getDiagram() {
		return diagram;
	}
	public void setDiagram(String diagram) {
		this.diagram = diagram;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getCause() {
		return cause;
	}
	public void setCause(String cause) {
		this.cause = cause;
	}
	public String getComparisonValue() {
		return comparisonValue;
	}
	public void setComparisonValue(String comparisonValue) {
		this.comparisonValue = comparisonValue;
	}
	
	
	

}
