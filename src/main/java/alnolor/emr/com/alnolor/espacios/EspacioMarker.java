/*
 * Declares no methods; EspaciosAdapter keeps a field of this type.
 */
package alnolor.emr.com.alnolor.espacios;

public interface EspacioMarker {
}
