package de.selsavel.type;

/**
 * enumerations for asset parts
 *
 */
public final class AssetEnums {
	
	/**
	 * direction of measurement considering axis of rotation
	 */
	public enum Orientation {
		/**
		 * Horizontal, vertical and axial measurement directions.
		 */
		H, V, A
	}
	
	/**
	 * DE = drive end / NDE = non drive end
	 *
	 */
	public enum Location {
		DE, NDE
	}

}
