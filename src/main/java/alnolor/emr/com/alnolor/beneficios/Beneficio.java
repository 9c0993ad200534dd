package alnolor.emr.com.alnolor.beneficios;

/**
 * One benefit, as obtenerBeneficiosPorCategoria / obtenerBeneficiosPorNombre list it.
 */
public class Beneficio {

    private int codigoBeneficio;
    private int codigoEntidad;
    private String nombre;
    private String fechaDesde;
    private String fechaHasta;
    private int puntos;
    private String observacion;
    private String nombreEntidad;
    private String direccion;
    private double latitud;
    private double longitud;
    private String fechaMostrar;
    private String urlImagen;

    public Beneficio(int codigoBeneficio, int codigoEntidad, String nombre, String fechaDesde, String fechaHasta,
                     int puntos, String observacion, String nombreEntidad, String direccion,
                     double latitud, double longitud, String fechaMostrar, String urlImagen) {
        this.codigoBeneficio = codigoBeneficio;
        this.codigoEntidad = codigoEntidad;
        this.nombre = nombre;
        this.fechaDesde = fechaDesde;
        this.fechaHasta = fechaHasta;
        this.puntos = puntos;
        this.observacion = observacion;
        this.nombreEntidad = nombreEntidad;
        this.direccion = direccion;
        this.latitud = latitud;
        this.longitud = longitud;
        this.fechaMostrar = fechaMostrar;
        this.urlImagen = urlImagen;
    }

    public int getCodigoBeneficio() {
        return codigoBeneficio;
    }

    /** The benefit's name, shown as the row title. */
    public String getTitulo() {
        return nombre;
    }

    /** The benefit's name, shown as the marker snippet. */
    public String getNombre() {
        return nombre;
    }

    /** The name of the entity that gives the benefit. */
    public String getEntidad() {
        return nombreEntidad;
    }

    public int getPuntos() {
        return puntos;
    }

    /** The date the benefit is valid until. */
    public String getFecha() {
        return fechaHasta;
    }

    public String getDireccion() {
        return direccion;
    }

    /** The display text ("fechaMostrar"); the text "null" when there is none. */
    public String getTextoMostrar() {
        return fechaMostrar;
    }

    /** The details ("observacion"), shown as HTML. */
    public String getDetalles() {
        return observacion;
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }
}
