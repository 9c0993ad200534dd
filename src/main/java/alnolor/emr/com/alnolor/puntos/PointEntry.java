/*
 * Carries one points movement as five strings; the constructor stores them and the getters return
 * them unchanged.
 */
package alnolor.emr.com.alnolor.puntos;

/**
 * One points movement of the person, as obtenerDetallesPuntos lists it.
 */
public class PointEntry {

    private String titulo;
    /**
     * Points and amount are kept as text, so no arithmetic or number formatting happens here, and
     * a caller needing numbers must parse them.
     */
    private String puntos;
    private String fecha;
    private String importe;
    private String operacion;

    public PointEntry(String titulo, String puntos, String fecha, String importe, String operacion) {
        this.titulo = titulo;
        this.puntos = puntos;
        this.fecha = fecha;
        this.importe = importe;
        this.operacion = operacion;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getPuntos() {
        return puntos;
    }

    public String getFecha() {
        return fecha;
    }

    public String getImporte() {
        return importe;
    }

    public String getOperacion() {
        return operacion;
    }
}
