/*
 * Declares an empty interface with no methods in the agenda package.
 */
package alnolor.emr.com.alnolor.agenda;

public interface AgendaMarker {
}
