/*
 * Binds a list of nearby places, each a map of string fields, into RecyclerView rows and fetches
 * each row's photo in the background. onBindViewHolder fills the name and address, then getImage
 * starts a GetImages task for that row's position. The task downloads and decodes the image off
 * the UI thread, and its onPostExecute writes the result into the holder. The place list is held
 * by reference, so the caller's list is what gets counted and read.
 */
package garrelia.org.aice.adapters;

import garrelia.org.aice.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SearchHospitalAdapter extends RecyclerView.Adapter<SearchHospitalAdapter.Hospitals> {
    private LayoutInflater layoutInflater;
    /**
     * Package-visible and shared with the caller; the adapter reads it on every count and bind
     * rather than keeping a snapshot.
     */
    List<HashMap<String, String>> nearbyPlaceList;
    private Context context;


    public SearchHospitalAdapter(List<HashMap<String, String>> nearbyPlaceList, Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        this.nearbyPlaceList = nearbyPlaceList;
        this.context = context;
    }

    @NonNull
    @Override
    public Hospitals onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = layoutInflater.inflate(R.layout.layout_hospital_item, parent, false);
        return new Hospitals(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull final Hospitals holder, int position) {
        // A key missing from the map gives null, which the TextView shows as empty text.
        Map<String, String> place = nearbyPlaceList.get(position);
        holder.place_name.setText(place.get("place_name"));
        holder.formatted_address.setText(place.get("formatted_address"));
        // A new download starts on every bind, so a row scrolled back into view fetches its photo
        // again.
        getImage(place, position, holder);
    }

    @Override
    public int getItemCount() {
        return nearbyPlaceList.size();
    }

    // Loads the place photo asynchronously into the holder; always returns null.
    public Bitmap getImage(Map<String, String> place, int position, Hospitals holder) {
        try {
            // A missing key gives null, which string concatenation puts into the request as the
            // text "null".
            String photoreference = place.get("photo_reference");
            // The anonymous subclass captures the holder and the bound position so the result can
            // be matched against the row when it arrives.
            GetImages get = new GetImages(position) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    // Runs on the UI thread after doInBackground; a null bitmap from a failed
                    // request or decode clears the image. A holder rebound to another place in
                    // the meantime keeps its image.
                    if (holder.getAdapterPosition() == position) {
                        holder.imageView9.setImageBitmap(bitmap);
                    }

                }
            };
            // execute passes this request to doInBackground as urls[0]; the photo is asked for at
            // most 400 pixels wide.
            get.execute("https://maps.googleapis.com/maps/api/place/photo?maxwidth=400&photoreference=" + photoreference + "&key=YOUR_GOOGLE_API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Downloads one image per execution, and the Bitmap, or null, is handed to onPostExecute on
     * the UI thread.
     */
    class GetImages extends AsyncTask<String, Void, Bitmap> {
        int position;

        public GetImages(int pos) {
            position = pos;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
                con.setDoOutput(false);
                con.connect();
                int responseCode = con.getResponseCode();
                // Any status other than 200 leaves bitmap null, so the row's image is cleared.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    //download

                    InputStream is = con.getInputStream();
                    // decodeStream returns null for data it cannot decode, which also clears the
                    // image.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
                Log.i("", "OK!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null after a bad request, a non-200 reply or undecodable data.
            return bitmap;
        }

    }

    /**
     * Looks up the row's child views once per created view so each bind only sets values.
     */
    public class Hospitals extends RecyclerView.ViewHolder {
        ImageView imageView9;
        TextView place_name;
        TextView formatted_address;
        TextView opening_hours;
        TextView rating;

        public Hospitals(View view) {
            super(view);
            imageView9 = view.findViewById(R.id.imageView9);
            place_name = view.findViewById(R.id.place_name);
            formatted_address = view.findViewById(R.id.formatted_address);
            opening_hours = view.findViewById(R.id.opening_hours);
            rating = view.findViewById(R.id.rating);
        }
    }
}
