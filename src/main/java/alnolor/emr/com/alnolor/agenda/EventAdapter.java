package alnolor.emr.com.alnolor.agenda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.a.a.e_2;
import com.a.a.h.b.j;

import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;

/**
 * Lists events as rows. Tapping a row opens AgendaDetalle with that event's fields as extras.
 */
public class EventAdapter  extends RecyclerView.Adapter {

    /**
     * This field is static, so every EventAdapter instance reads the list given to the most
     * recently constructed one.
     */
    private static ArrayList<EventItem> events;
    private Context context;
    private LayoutInflater inflater;
    private AgendaMarker listener = null;
    Typeface typeface;

    public EventAdapter(Context context, ArrayList<EventItem> datas) {
        this.context = context;
        this.events = datas;
        inflater = LayoutInflater.from(this.context);
        typeface = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Regular.ttf");
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        if (EventAdapter.events == null) return 0;
        return EventAdapter.events.size();
    }


    public EventViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.agenda_row, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindRow((EventViewHolder) holder, position);
    }

    public void bindRow(final EventViewHolder holder, final int position) {

        final EventViewHolder singleViewHolder = (EventViewHolder) holder;
        singleViewHolder.titleView.setTypeface(typeface);
        // The description must be non-null because it is trimmed before display.
        singleViewHolder.titleView.setText(events.get(position).getDescription().trim());
        singleViewHolder.entityView.setText(String.valueOf(events.get(position).getEntity()));
        singleViewHolder.pointsView.setText(String.valueOf(events.get(position).getPoints()) + " puntos");

        // The bar is set INVISIBLE before the image request. Both callbacks then set it GONE, on
        // success and on failure alike.
        holder.progressBar.setVisibility(View.INVISIBLE);

        // imgdefault is passed in the same chain as the event's image URL.
        e_2.b(context).a(events.get(position).getImage()).a(R.drawable.imgdefault).a(0.01f).a().a(new com.a.a.h.d<String, com.a.a.d.d.b.b>() {
            @Override
            public boolean a(com.a.a.d.d.b.b resource, String model, j<com.a.a.d.d.b.b> target, boolean isFirstResource, boolean isFromMemoryCache) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean a(Exception e, String model, j<com.a.a.d.d.b.b> target, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }
        }).a(holder.imageView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView, entityView, pointsView, durationView;
        private ImageView imageView;
        public ProgressBar progressBar;

        public EventViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            imageView = (ImageView)v.findViewById(R.id.imagen);
            titleView = (TextView) v.findViewById(R.id.titulo);
            entityView = (TextView) v.findViewById(R.id.entidad);
            pointsView = (TextView) v.findViewById(R.id.puntos);
            durationView = (TextView)v.findViewById(R.id.duracion);
            progressBar = (ProgressBar)v.findViewById(R.id.progressBarImagen);
        }

        /**
         * The extra keys and value shapes must match what AgendaDetalle reads. "desde" and "hasta"
         * join date and time with one space, and AgendaDetalle then strips "12:00:00 AM" and
         * checks the length. The same set of extras is built in AgendaAdapter.CalendarViewHolder,
         * so change both together.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, AgendaDetalle.class);
            intent.putExtra("entidad", events.get(this.e()).getEntity());
            intent.putExtra("link", events.get(this.e()).getLink());
            intent.putExtra("desde", events.get(this.e()).getStartDate() + " " + events.get(this.e()).getStartTime());
            intent.putExtra("hasta", events.get(this.e()).getEndDate() + " " + events.get(this.e()).getEndTime());
            intent.putExtra("puntos", String.valueOf(events.get(this.e()).getPoints()));
            intent.putExtra("informacion",events.get(this.e()).getInfo());
            intent.putExtra("imagen",events.get(this.e()).getImage());
            intent.putExtra("descripcion",events.get(this.e()).getDescription());
            intent.putExtra("direccion",events.get(this.e()).getAddress());
            intent.putExtra("tipoEntrada",events.get(this.e()).getEntryType());
            intent.putExtra("lunesInicio",events.get(this.e()).getMondayStart());
            intent.putExtra("lunesFin",events.get(this.e()).getMondayEnd());
            intent.putExtra("martesInicio",events.get(this.e()).getTuesdayStart());
            intent.putExtra("martesFin",events.get(this.e()).getTuesdayEnd());
            intent.putExtra("miercolesInicio",events.get(this.e()).getWednesdayStart());
            intent.putExtra("miercolesFin",events.get(this.e()).getWednesdayEnd());
            intent.putExtra("juevesInicio",events.get(this.e()).getThursdayStart());
            intent.putExtra("juevesFin",events.get(this.e()).getThursdayEnd());
            intent.putExtra("viernesInicio",events.get(this.e()).getFridayStart());
            intent.putExtra("viernesFin",events.get(this.e()).getFridayEnd());
            intent.putExtra("sabadoInicio",events.get(this.e()).getSaturdayStart());
            intent.putExtra("sabadoFin",events.get(this.e()).getSaturdayEnd());
            intent.putExtra("domingoInicio",events.get(this.e()).getSundayStart());
            intent.putExtra("domingoFin",events.get(this.e()).getSundayEnd());
            context.startActivity(intent);
        }
    }

}
