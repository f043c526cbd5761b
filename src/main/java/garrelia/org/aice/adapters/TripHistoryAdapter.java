/*
 * Shows ambulance booking records as expandable rows in a RecyclerView. onBindViewHolder copies
 * the booking reference, patient name, date, fare and drop hospital into a HistoryItem and resets
 * the row to collapsed. The click listener set up in the HistoryItem constructor toggles the
 * details section and its icon. The expanded state lives only in the reused view, not in each
 * booking, which is why every bind resets it.
 */
package garrelia.org.aice.adapters;

import garrelia.org.aice.R;
import garrelia.org.aice.dto.AmbulanceBookingDTO;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TripHistoryAdapter extends RecyclerView.Adapter<TripHistoryAdapter.HistoryItem> {
    private LayoutInflater layoutInflater;
    private List<AmbulanceBookingDTO> historyItems;
    private Context context;

    public TripHistoryAdapter(List<AmbulanceBookingDTO> historyItems, Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        this.historyItems = historyItems;
        this.context = context;
    }

    @NonNull
    @Override
    public TripHistoryAdapter.HistoryItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = layoutInflater.inflate(R.layout.layout_history_item, parent, false);
        return new HistoryItem(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull TripHistoryAdapter.HistoryItem holder, int position) {
        // Binding needs getPatientName and getPreferredDropHospital to return non-null objects, or
        // the name lookups throw a NullPointerException.
        final AmbulanceBookingDTO item = this.historyItems.get(position);
        holder.booking_id.setText(item.getBookingRefId());
        holder.patient_name.setText(item.getPatientName().getName());
        holder.booking_date.setText(item.getBookingDateStr());
        // The fare is shown in its plain String.valueOf form, with no currency symbol or rounding
        // applied here.
        holder.trip_fare.setText(String.valueOf(item.getEstimatedFare()));
        holder.hospital_name.setText(item.getPreferredDropHospital().getName());
        // A reused row starts collapsed.
        holder.show_details.setVisibility(View.GONE);
        holder.expand.setImageResource(R.drawable.ic_expand);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the adapter can be attached before data arrives and
        // onBindViewHolder is never called on it.
        return (this.historyItems != null) ? this.historyItems.size() : 0;
    }

    /**
     * Holds the row's views and owns its expand toggle, whose listener is attached once per
     * created view rather than on each bind.
     */
    public class HistoryItem extends RecyclerView.ViewHolder {
        TextView booking_id;
        TextView booking_date;
        TextView patient_name;
        TextView hospital_name;
        TextView trip_fare;
        LinearLayout show_details;
        ImageView expand;

        public HistoryItem(View view) {
            super(view);
            booking_id = view.findViewById(R.id.booking_id);
            booking_date = view.findViewById(R.id.booking_date);
            patient_name = view.findViewById(R.id.patient_name);
            hospital_name = view.findViewById(R.id.hospital_name);
            trip_fare = view.findViewById(R.id.trip_fare);
            show_details = view.findViewById(R.id.show_details);
            expand = view.findViewById(R.id.expand);

            // Show/hide item details
            expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Visibility is the only toggle state: GONE becomes VISIBLE with the collapse
                    // icon, and anything else collapses back with the expand icon.
                    if (show_details.getVisibility() == View.GONE) {
                        show_details.setVisibility(View.VISIBLE);
                        expand.setImageResource(R.drawable.ic_expand_less);
                    } else {
                        show_details.setVisibility(View.GONE);
                        expand.setImageResource(R.drawable.ic_expand);
                    }
                }
            });
        }
    }
}
