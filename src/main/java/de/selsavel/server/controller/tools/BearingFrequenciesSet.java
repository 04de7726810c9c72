package de.selsavel.server.controller.tools;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingRollingelementTyp;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Object class contains general bearing frequency information (one bearing set includes manufacturer, identifier, type of bearing and BPFO, BPFI, BSF, FTF factors). Getter and
 * setter as well as toString method are implemented.
 */
@Deprecated
public class BearingFrequenciesSet implements Serializable {
    /**
     * Fixed serial version so serialized instances stay readable while the field set is unchanged;
     * changing fields without changing this value may break deserialization.
     */
    private static final long serialVersionUID = 3005533756177737469L;
    /** factor of the FTF. */
    private double factorFTF;
    /** factor of the BPFO. */
    private double factorBPFO;
    /** factor of the BPFI. */
    private double factorBPFI;
    /** factor of the BSF. */
    private double factorBSF;
    /** tolerance of matching frequencies. */
    private double tolerance;
    /** manufacturer of the bearing. */
    private String manufacturer;
    /** identifier of the bearing. */
    private String identifier;
    /** bearing type */
    private BearingType bearingType;
    /** bearing rolling element type */
    private BearingRollingelementTyp bearingRollingElementTyp;

    /**
     * empty constructor
     */
    public BearingFrequenciesSet() {
    }

    /**
     * constructor sets bearing parameters
     *
     * @param factorFTF          factor of the FTF, bearing carrier frequency
     * @param factorBPFO         factor of the BPFO, ball pass frequency outer ring
     * @param factorBPFI         factor of the BPFI, ball pass frequency inner ring
     * @param factorBSF          factor of the BSF, ball spin frequency
     * @param tolerance          relative tolerance range
     */
    public BearingFrequenciesSet(double factorFTF, double factorBPFO, double factorBPFI, double factorBSF, double tolerance) {
        // No range checks are done here; tolerance is stored as given, and its meaning as a
        // relative range comes only from the parameter description.
        this.factorFTF = factorFTF;
        this.factorBPFO = factorBPFO;
        this.factorBPFI = factorBPFI;
        this.factorBSF = factorBSF;
        this.tolerance = tolerance;
    }

    /**
     * getter FTF factor: bearing carrier frequency
     *
     * @return FTF factor
     */
    public double getFactorFTF() {
        return factorFTF;
    }

    /**
     * setter FTF factor: bearing carrier frequency
     *
     * @param factorFTF FTF factor
     */

    public void setFactorFTF(double factorFTF) {
        this.factorFTF = factorFTF;
    }

    /**
     * get BPFO factor: ball pass frequency outer ring
     *
     * @return BPFO factor
     */
    public double getFactorBPFO() {
        return factorBPFO;
    }

    /**
     * set BPFO factor: ball pass frequency outer ring
     *
     * @param factorBPFO BPFO factor
     */
    public void setFactorBPFO(double factorBPFO) {
        this.factorBPFO = factorBPFO;
    }

    /**
     * get BPFI factor: ball pass frequency inner ring
     *
     * @return factor BPFI
     */
    public double getFactorBPFI() {
        return factorBPFI;
    }

    /**
     * set BPFI factor: ball pass frequency inner ring
     *
     * @param factorBPFI BPFI factor
     */
    public void setFactorBPFI(double factorBPFI) {
        this.factorBPFI = factorBPFI;
    }

    /**
     * get BSF factor: ball spin frequency
     *
     * @return  BSF factor
     */
    public double getFactorBSF() {
        return factorBSF;
    }

    /**
     * set BSF factor: ball spin frequency
     *
     * @param factorBSF BSF factor
     */
    public void setFactorBSF(double factorBSF) {
        this.factorBSF = factorBSF;
    }

    /**
     * get tolerance factor between detected and evaluated peaks/frequencies
     *
     * @return tolerance factor
     */
    public double getTolerance() {
        return tolerance;
    }

    /**
     * set tolerance factor between detected and evaluated peaks/frequencies
     *
     * @param tolerance tolerance factor
     */
    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * get name of bearing manufacturer
     *
     * @return bearing manufacturer
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * set name of bearing manufacturer
     *
     * @param manufacturer bearing manufacturer
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * get bearing identifier
     *
     * @return bearing identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * set bearing identifier
     *
     * @param identifier bearing identifier
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns the type of the bearing in use
     *
     * @return the type of the bearing in use
     */
    public BearingType getBearingType() {
        return bearingType;
    }

    /**
     * Sets the type of the bearing in use
     *
     * @param bearingType the type of the bearing in use
     */
    public void setBearingType(BearingType bearingType) {
        this.bearingType = bearingType;
    }

    /**
     * Returns the type of the rolling elements of the bearing in use
     *
     * @return the type of the rolling elements of the bearing in use
     */
    public BearingRollingelementTyp getBearingRollingElementTyp() {
        return bearingRollingElementTyp;
    }

    /**
     * Sets the type of the rolling elements of the bearing in use
     *
     * @param bearingRollingElementTyp  the type of the rolling elements of the bearing in use
     */
    public void setBearingRollingElementTyp(BearingRollingelementTyp bearingRollingElementTyp) {
        this.bearingRollingElementTyp = bearingRollingElementTyp;
    }

    @Override
    public String toString() {
        // The label printed is "BearingFrequency", not the class name; anything that parses this
        // text depends on that prefix.
        return "BearingFrequency{"
                + "factorFTF=" + factorFTF
                + ", factorBPFO=" + factorBPFO
                + ", factorBPFI=" + factorBPFI
                + ", factorBSF=" + factorBSF
                + ", tolerance=" + tolerance
                + ", manufacturer='" + manufacturer + "\'"
                + ", identifier='" + identifier + "\'"
                + ", bearingType=" + bearingType
                + ", bearingRollingElementTyp="
                + bearingRollingElementTyp
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BearingFrequenciesSet that = (BearingFrequenciesSet) o;
        // Factors are compared with Double.compare rather than ==, so two NaN values count as
        // equal and 0.0 differs from -0.0, which keeps equals consistent with hashCode on the
        // boxed doubles.
        return Double.compare(that.factorFTF, factorFTF) == 0
                && Double.compare(that.factorBPFO, factorBPFO) == 0
                && Double.compare(that.factorBPFI, factorBPFI) == 0
                && Double.compare(that.factorBSF, factorBSF) == 0
                && Double.compare(that.tolerance, tolerance) == 0
                && Objects.equals(manufacturer, that.manufacturer)
                && Objects.equals(identifier, that.identifier)
                && bearingType == that.bearingType
                && bearingRollingElementTyp == that.bearingRollingElementTyp;
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals; a field added to one of the two methods must be
        // added to the other, or equal sets could hash differently.
        return Objects.hash(factorFTF, factorBPFO, factorBPFI, factorBSF, tolerance, manufacturer, identifier, bearingType, bearingRollingElementTyp);
    }
}
