/*
 * Serializable pairing of a property with a date; toString shows three dots and then the last
 * seven characters of the property id, or the whole id if it is shorter.
 */
package de.selsavel.server.data.types;

import de.selsavel.type.Property;

import java.io.Serializable;
import java.util.Date;

public class Measurement implements Serializable {
   private static final long serialVersionUID = 5775969217157917509L;
	private Property property;
	private Date date;

	public Measurement(Property property, Date date) {
		this.property = property;
		this.date = date;
	}
   
	@Override
	public String toString() {
		return "..."+property.getId().substring(Math.max(0, property.getId().length()-7));		
	}

	public Date getDate() {
		return date;
	}

	public Property getProperty() {
		return property;
	}
	
}
