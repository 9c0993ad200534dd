/*
 * Declares an empty marker interface with no methods or constants.
 */
package alnolor.emr.com.alnolor.beneficios;

public interface BeneficioMarker {
}
