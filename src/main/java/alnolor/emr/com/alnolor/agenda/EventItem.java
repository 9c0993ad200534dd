/*
 * Holds one agenda row as plain data. The two constructors copy every value into private fields,
 * no setter changes them afterwards, and the English-named getters return them unchanged, with no
 * parsing, formatting or validation. Dates, times and the per-weekday hours stay as the text the
 * caller passed, so any format rules belong to whoever builds or shows the item. The section flag
 * is what tells a date header row from an event row. The shorter constructor always produces an
 * event row.
 */
package alnolor.emr.com.alnolor.agenda;

/**
 * One agenda event, as obtenerEventos / obtenerEventosPorFecha list it, or a date header row
 * (section) of the by-date list.
 */
public class EventItem {

    private int codigoEntidad;
    private String titulo;
    /**
     * Start and end dates and times are plain strings, and nothing here checks their pattern, so a
     * value in an unexpected form is kept exactly as given.
     */
    private String fechaDesde;
    private String fechaHasta;
    private String horaDesde;
    private String horaHasta;
    /**
     * Points are an int here, while PointEntry keeps its points as text.
     */
    private int puntos;
    private String info;
    private String link;
    private String rutaImagen;
    /**
     * Each weekday has a start/end string pair, and the getters map lunes through domingo to
     * Monday through Sunday; for example, lunesInicio is read by getMondayStart and domingoFin by
     * getSundayEnd.
     */
    private String lunesInicio;
    private String lunesFin;
    private String martesInicio;
    private String martesFin;
    private String miercolesInicio;
    private String miercolesFin;
    private String juevesInicio;
    private String juevesFin;
    private String viernesInicio;
    private String viernesFin;
    private String sabadoInicio;
    private String sabadoFin;
    private String domingoInicio;
    private String domingoFin;
    private String nombre;
    private String direccion;
    private String tipoEntrada;
    /**
     * True only when the 28-argument constructor is given true; the 27-argument constructor always
     * stores false.
     */
    private boolean section;

    /**
     * Builds an event row by forwarding every value to the full constructor with section set to
     * false, so callers that never build headers need not pass the flag.
     */
    public EventItem(int codigoEntidad, String titulo, String fechaDesde, String fechaHasta, String horaDesde,
                     String horaHasta, int puntos, String info, String link, String rutaImagen,
                     String lunesInicio, String lunesFin, String martesInicio, String martesFin,
                     String miercolesInicio, String miercolesFin, String juevesInicio, String juevesFin,
                     String viernesInicio, String viernesFin, String sabadoInicio, String sabadoFin,
                     String domingoInicio, String domingoFin, String nombre, String direccion,
                     String tipoEntrada) {
        this(codigoEntidad, titulo, fechaDesde, fechaHasta, horaDesde, horaHasta, puntos, info, link, rutaImagen,
                lunesInicio, lunesFin, martesInicio, martesFin, miercolesInicio, miercolesFin,
                juevesInicio, juevesFin, viernesInicio, viernesFin, sabadoInicio, sabadoFin,
                domingoInicio, domingoFin, nombre, direccion, tipoEntrada, false);
    }

    /**
     * Copies each argument into the field of the same name. Arguments are positional and many
     * neighbours are strings, so swapping two, such as horaDesde and horaHasta, still compiles and
     * stores them in the wrong fields.
     */
    public EventItem(int codigoEntidad, String titulo, String fechaDesde, String fechaHasta, String horaDesde,
                     String horaHasta, int puntos, String info, String link, String rutaImagen,
                     String lunesInicio, String lunesFin, String martesInicio, String martesFin,
                     String miercolesInicio, String miercolesFin, String juevesInicio, String juevesFin,
                     String viernesInicio, String viernesFin, String sabadoInicio, String sabadoFin,
                     String domingoInicio, String domingoFin, String nombre, String direccion,
                     String tipoEntrada, boolean section) {
        this.codigoEntidad = codigoEntidad;
        this.titulo = titulo;
        this.fechaDesde = fechaDesde;
        this.fechaHasta = fechaHasta;
        this.horaDesde = horaDesde;
        this.horaHasta = horaHasta;
        this.puntos = puntos;
        this.info = info;
        this.link = link;
        this.rutaImagen = rutaImagen;
        this.lunesInicio = lunesInicio;
        this.lunesFin = lunesFin;
        this.martesInicio = martesInicio;
        this.martesFin = martesFin;
        this.miercolesInicio = miercolesInicio;
        this.miercolesFin = miercolesFin;
        this.juevesInicio = juevesInicio;
        this.juevesFin = juevesFin;
        this.viernesInicio = viernesInicio;
        this.viernesFin = viernesFin;
        this.sabadoInicio = sabadoInicio;
        this.sabadoFin = sabadoFin;
        this.domingoInicio = domingoInicio;
        this.domingoFin = domingoFin;
        this.nombre = nombre;
        this.direccion = direccion;
        this.tipoEntrada = tipoEntrada;
        this.section = section;
    }

    /** The event's title ("titulo"). */
    public String getDescription() {
        return titulo;
    }

    /** The name of the entity that holds the event ("nombre"). */
    public String getEntity() {
        return nombre;
    }

    /**
     * These getters return their fields unchanged, null included, so callers that format them must
     * handle null themselves.
     */
    public String getStartDate() {
        return fechaDesde;
    }

    public String getEndDate() {
        return fechaHasta;
    }

    public String getStartTime() {
        return horaDesde;
    }

    public String getEndTime() {
        return horaHasta;
    }

    public int getPoints() {
        return puntos;
    }

    public String getInfo() {
        return info;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return rutaImagen;
    }

    public String getAddress() {
        return direccion;
    }

    public String getEntryType() {
        return tipoEntrada;
    }

    /**
     * Weekday hours come back exactly as stored; a day without hours holds whatever the builder
     * passed for it.
     */
    public String getMondayStart() {
        return lunesInicio;
    }

    public String getMondayEnd() {
        return lunesFin;
    }

    public String getTuesdayStart() {
        return martesInicio;
    }

    public String getTuesdayEnd() {
        return martesFin;
    }

    public String getWednesdayStart() {
        return miercolesInicio;
    }

    public String getWednesdayEnd() {
        return miercolesFin;
    }

    public String getThursdayStart() {
        return juevesInicio;
    }

    public String getThursdayEnd() {
        return juevesFin;
    }

    public String getFridayStart() {
        return viernesInicio;
    }

    public String getFridayEnd() {
        return viernesFin;
    }

    public String getSaturdayStart() {
        return sabadoInicio;
    }

    public String getSaturdayEnd() {
        return sabadoFin;
    }

    public String getSundayStart() {
        return domingoInicio;
    }

    public String getSundayEnd() {
        return domingoFin;
    }

    /**
     * A header row still carries every other value it was built with; only this flag marks it as a
     * header.
     */
    public boolean isSection() {
        return section;
    }
}
