/*
 * Holds one space's data as received. The constructor copies all seventeen values into private
 * fields, and seven getters return the identifier, holder, name, address, district and coordinates
 * unchanged. Nothing is parsed or checked, and no getter reads the remaining stored values.
 */
package alnolor.emr.com.alnolor.espacios;

/**
 * One youth space (entity), as obtenerEntidades lists it.
 */
public class Espacio {

    private int codigoEntidad;
    private String subtipo;
    private String titular;
    private String nombre;
    private String nombreCorto;
    private String direccion;
    private String direccionBis;
    private String distrito;
    /**
     * Coordinates are doubles, always in latitude-then-longitude order, both in the constructor
     * and in the getters.
     */
    private double latitud;
    private double longitud;
    private String localidadGoogle;
    private String telefono;
    private String sitioWeb;
    private String email;
    private String rutaImagen;
    private String idLugarMR;
    private String info;

    /**
     * Arguments are positional: the two coordinates sit between distrito and localidadGoogle, and
     * their neighbours are strings. Swapping latitude and longitude at a call site compiles and
     * moves the point.
     */
    public Espacio(int codigoEntidad, String subtipo, String titular, String nombre, String nombreCorto,
                   String direccion, String direccionBis, String distrito, double latitud, double longitud,
                   String localidadGoogle, String telefono, String sitioWeb, String email, String rutaImagen,
                   String idLugarMR, String info) {
        this.codigoEntidad = codigoEntidad;
        this.subtipo = subtipo;
        this.titular = titular;
        this.nombre = nombre;
        this.nombreCorto = nombreCorto;
        this.direccion = direccion;
        this.direccionBis = direccionBis;
        this.distrito = distrito;
        this.latitud = latitud;
        this.longitud = longitud;
        this.localidadGoogle = localidadGoogle;
        this.telefono = telefono;
        this.sitioWeb = sitioWeb;
        this.email = email;
        this.rutaImagen = rutaImagen;
        this.idLugarMR = idLugarMR;
        this.info = info;
    }

    public int getCodigoEntidad() {
        return codigoEntidad;
    }

    public String getTitular() {
        return titular;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getDistrito() {
        return distrito;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }
}
