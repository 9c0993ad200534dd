/*
 * Builds an agenda list in which some items act as date headers and the rest as event rows,
 * choosing the row kind from each item's isSection flag. getItemViewType maps that flag to a view
 * type, and onCreateViewHolder inflates the matching layout. onBindViewHolder then fills either a
 * time-and-description title or a date header. Tapping an event title starts AgendaDetalle,
 * passing the tapped item's fields as string extras under the keys that activity reads. The list
 * passed to the constructor is kept as given and read on every count, bind and click.
 */
package alnolor.emr.com.alnolor.agenda;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import alnolor.emr.com.alnolor.R;

public class AgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<EventItem> items = new ArrayList<>();
    /**
     * These two view-type codes are returned by getItemViewType and tested in onCreateViewHolder;
     * what matters is only that they differ.
     */
    private final int calendarViewType = 1;
    private final int sectionViewType = 0;

    public AgendaAdapter(Context context, List<EventItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Headers and events share one index space, so each header takes up a position just as an
        // event does.
        EventItem event = items.get(position);

        if (holder instanceof CalendarViewHolder) {
            CalendarViewHolder cholder = (CalendarViewHolder) holder;

            try {
                // The first five characters of the start time become the prefix, so "14:30:00"
                // with description "Concierto" shows "14:30: Concierto". A start time shorter than
                // five characters, or a null one, throws and falls back to the description alone.
                cholder.titleView.setText(event.getStartTime().substring(0, 5) + ": " + event.getDescription());
            } catch (Exception e) {
                cholder.titleView.setText(event.getDescription());
            }

        } else {
            // If anything fails while building the header, the start date is shown as it came,
            // so a recycled view never keeps its previous header text.
            SectionViewHolder sholder = (SectionViewHolder) holder;
            try {
                SimpleDateFormat format = new SimpleDateFormat("m/d/yyyy");
                Date dstr = null;
                try {
                    // The "12:00:00 AM" part is removed before parsing. On ParseException dstr
                    // stays null, so df.format below throws and the outer catch shows the raw
                    // start date instead.
                    dstr = format.parse(event.getStartDate().replace("12:00:00 AM", ""));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat df = new SimpleDateFormat("dd/mm/yyyy");
                String name = df.format(dstr);

                sholder.sectionText.setText(name);
            } catch (Exception e) {
                sholder.sectionText.setText(event.getStartDate());
            }

        }

    }

    @Override
    public int getItemViewType(int position) {
        // Items whose isSection is false get the event row type, and section items get the header
        // type.
        return !items.get(position).isSection() ? calendarViewType : sectionViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any value other than calendarViewType inflates the section layout.
        if (viewType == calendarViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_cal_row, parent, false);
            return new CalendarViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_seccion, parent, false);
            return new SectionViewHolder(view);
        }

    }

    /**
     * Non-static so its click listener can read the adapter's context and items list.
     */
    public class CalendarViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public CalendarViewHolder(final View row) {
            super(row);

            titleView = (TextView) row.findViewById(R.id.titulo);
            // Only the title text is clickable, not the whole row.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time through getAdapterPosition, so it
                    // reflects the item's current place in items rather than the position it had
                    // when bound.
                    Intent intent = new Intent(context, AgendaDetalle.class);
                    intent.putExtra("entidad", items.get(CalendarViewHolder.this.getAdapterPosition()).getEntity());
                    intent.putExtra("link", items.get(CalendarViewHolder.this.getAdapterPosition()).getLink());
                    // Date and time are joined with a space. AgendaDetalle strips "12:00:00 AM"
                    // from this text and checks its length to choose between a date range and a
                    // weekly timetable.
                    intent.putExtra("desde", items.get(CalendarViewHolder.this.getAdapterPosition()).getStartDate() + " " + items.get(CalendarViewHolder.this.getAdapterPosition()).getStartTime());
                    intent.putExtra("hasta", items.get(CalendarViewHolder.this.getAdapterPosition()).getEndDate() + " " + items.get(CalendarViewHolder.this.getAdapterPosition()).getEndTime());
                    // Points are sent as a string because AgendaDetalle reads every extra with
                    // getStringExtra.
                    intent.putExtra("puntos", String.valueOf(items.get(CalendarViewHolder.this.getAdapterPosition()).getPoints()));
                    intent.putExtra("informacion", items.get(CalendarViewHolder.this.getAdapterPosition()).getInfo());
                    intent.putExtra("imagen", items.get(CalendarViewHolder.this.getAdapterPosition()).getImage());
                    intent.putExtra("descripcion", items.get(CalendarViewHolder.this.getAdapterPosition()).getDescription());
                    intent.putExtra("direccion", items.get(CalendarViewHolder.this.getAdapterPosition()).getAddress());
                    intent.putExtra("tipoEntrada", items.get(CalendarViewHolder.this.getAdapterPosition()).getEntryType());
                    intent.putExtra("lunesInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getMondayStart());
                    intent.putExtra("lunesFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getMondayEnd());
                    intent.putExtra("martesInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getTuesdayStart());
                    intent.putExtra("martesFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getTuesdayEnd());
                    intent.putExtra("miercolesInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getWednesdayStart());
                    intent.putExtra("miercolesFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getWednesdayEnd());
                    intent.putExtra("juevesInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getThursdayStart());
                    intent.putExtra("juevesFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getThursdayEnd());
                    intent.putExtra("viernesInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getFridayStart());
                    intent.putExtra("viernesFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getFridayEnd());
                    intent.putExtra("sabadoInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getSaturdayStart());
                    intent.putExtra("sabadoFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getSaturdayEnd());
                    intent.putExtra("domingoInicio", items.get(CalendarViewHolder.this.getAdapterPosition()).getSundayStart());
                    intent.putExtra("domingoFin", items.get(CalendarViewHolder.this.getAdapterPosition()).getSundayEnd());
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Static because it only holds the header's text view and needs nothing from the adapter.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionText;

        public SectionViewHolder(final View row) {
            super(row);
            sectionText = (TextView) row.findViewById(R.id.seccion);
        }
    }


}
