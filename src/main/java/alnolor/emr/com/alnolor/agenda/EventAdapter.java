/*
 * Shows a single-layout list of events, each row carrying a title, entity, points and an image
 * loaded with Glide. onCreateViewHolder delegates to createHolder and onBindViewHolder to bindRow,
 * so those two public methods hold the actual inflation and binding. Tapping anywhere on a row
 * starts AgendaDetalle with the tapped event's fields as string extras, under the same keys
 * AgendaAdapter uses. The list given to the constructor is read directly on every count, bind and
 * click.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;

public class EventAdapter  extends RecyclerView.Adapter {

    /**
     * Each EventAdapter instance reads the list it was constructed with.
     */
    private ArrayList<EventItem> events;
    private Context context;
    private LayoutInflater inflater;
    private AgendaMarker listener = null;
    Typeface typeface;

    public EventAdapter(Context context, ArrayList<EventItem> datas) {
        this.context = context;
        this.events = datas;
        inflater = LayoutInflater.from(this.context);
        // The font is loaded once here and applied to every title on bind; createFromAsset throws
        // if the asset file is absent.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Regular.ttf");
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if (events == null) return 0;
        return events.size();
    }


    /**
     * viewType is ignored and every row uses agenda_row, which is why the adapter does not
     * override getItemViewType.
     */
    public EventViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.agenda_row, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createHolder always returns an EventViewHolder.
        bindRow((EventViewHolder) holder, position);
    }

    public void bindRow(final EventViewHolder holder, final int position) {

        holder.titleView.setTypeface(typeface);
        // The description is trimmed, so surrounding spaces from the data do not show in the
        // title.
        holder.titleView.setText(events.get(position).getDescription().trim());
        holder.entityView.setText(String.valueOf(events.get(position).getEntity()));
        holder.pointsView.setText(String.valueOf(events.get(position).getPoints()) + " puntos");

        // The bar is set VISIBLE before the image request. Both callbacks then set it GONE, on
        // success and on failure alike.
        holder.progressBar.setVisibility(View.VISIBLE);

        // The placeholder imgdefault fills the image until the request finishes. The listener
        // captures this holder, so its callbacks act on the bar of the row that was bound;
        // returning false leaves Glide to set the result or error drawable as usual.
        Glide.with(context).load(events.get(position).getImage()).placeholder(R.drawable.imgdefault).thumbnail(0.01f).dontAnimate().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                holder.progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.imageView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Non-static so onClick can read the adapter's context and events list.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView, entityView, pointsView, durationView;
        private ImageView imageView;
        public ProgressBar progressBar;

        public EventViewHolder(View v) {
            super(v);
            // The whole row view is the click target, unlike AgendaAdapter, where only the title
            // is.
            v.setOnClickListener(this);
            imageView = (ImageView)v.findViewById(R.id.imagen);
            titleView = (TextView) v.findViewById(R.id.titulo);
            entityView = (TextView) v.findViewById(R.id.entidad);
            pointsView = (TextView) v.findViewById(R.id.puntos);
            durationView = (TextView)v.findViewById(R.id.duracion);
            progressBar = (ProgressBar)v.findViewById(R.id.progressBarImagen);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, AgendaDetalle.class);
            // getAdapterPosition is read at click time, giving the row's current index in events.
            intent.putExtra("entidad", events.get(this.getAdapterPosition()).getEntity());
            intent.putExtra("link", events.get(this.getAdapterPosition()).getLink());
            // Start date and time, like end date and time, are joined with a space; AgendaDetalle
            // relies on that shape when it strips "12:00:00 AM" and measures the length.
            intent.putExtra("desde", events.get(this.getAdapterPosition()).getStartDate() + " " + events.get(this.getAdapterPosition()).getStartTime());
            intent.putExtra("hasta", events.get(this.getAdapterPosition()).getEndDate() + " " + events.get(this.getAdapterPosition()).getEndTime());
            // Points are turned into a string because AgendaDetalle reads every extra as a string.
            intent.putExtra("puntos", String.valueOf(events.get(this.getAdapterPosition()).getPoints()));
            intent.putExtra("informacion",events.get(this.getAdapterPosition()).getInfo());
            intent.putExtra("imagen",events.get(this.getAdapterPosition()).getImage());
            intent.putExtra("descripcion",events.get(this.getAdapterPosition()).getDescription());
            intent.putExtra("direccion",events.get(this.getAdapterPosition()).getAddress());
            intent.putExtra("tipoEntrada",events.get(this.getAdapterPosition()).getEntryType());
            intent.putExtra("lunesInicio",events.get(this.getAdapterPosition()).getMondayStart());
            intent.putExtra("lunesFin",events.get(this.getAdapterPosition()).getMondayEnd());
            intent.putExtra("martesInicio",events.get(this.getAdapterPosition()).getTuesdayStart());
            intent.putExtra("martesFin",events.get(this.getAdapterPosition()).getTuesdayEnd());
            intent.putExtra("miercolesInicio",events.get(this.getAdapterPosition()).getWednesdayStart());
            intent.putExtra("miercolesFin",events.get(this.getAdapterPosition()).getWednesdayEnd());
            intent.putExtra("juevesInicio",events.get(this.getAdapterPosition()).getThursdayStart());
            intent.putExtra("juevesFin",events.get(this.getAdapterPosition()).getThursdayEnd());
            intent.putExtra("viernesInicio",events.get(this.getAdapterPosition()).getFridayStart());
            intent.putExtra("viernesFin",events.get(this.getAdapterPosition()).getFridayEnd());
            intent.putExtra("sabadoInicio",events.get(this.getAdapterPosition()).getSaturdayStart());
            intent.putExtra("sabadoFin",events.get(this.getAdapterPosition()).getSaturdayEnd());
            intent.putExtra("domingoInicio",events.get(this.getAdapterPosition()).getSundayStart());
            intent.putExtra("domingoFin",events.get(this.getAdapterPosition()).getSundayEnd());
            context.startActivity(intent);
        }
    }

}
