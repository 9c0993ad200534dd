/*
 * Loads the list of entities from the web service and shows them in a RecyclerView wrapped in
 * StatesRecyclerViewAdapter, which can swap in loading, empty or error views. onCreateView builds
 * the views and starts EntidadesListTask. Pull-to-refresh and the error view's retry button each
 * start a fresh task, stored in loadTask so onDestroy can cancel the latest one. The task parses
 * the response in the background into its own list. Back on the UI thread it replaces the adapter
 * and picks the state from the failed flag and the item count.
 */
package alnolor.emr.com.alnolor.espacios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.rockerhieu.rvadapter.states.StatesRecyclerViewAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EspaciosListFragment extends Fragment {

    View rootView;
    ArrayList<Espacio> espacios;
    EspaciosAdapter adapter;
    RecyclerView recyclerView;

    ProgressBar progressBar;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private Button retryButton;

    SwipeRefreshLayout swipeLayout;

    private StatesRecyclerViewAdapter wrapperAdapter;

    boolean isLoading =false;

    private EntidadesListTask loadTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.espacios_fragment, container, false);
        espacios = new ArrayList<>();
        swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimaryDark);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity(),
                LinearLayoutManager.VERTICAL,
                false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // State views are inflated against recyclerView only for layout params and are not
        // attached; the wrapper shows one of them in place of the rows.
        loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading, recyclerView, false);
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.view_empty, recyclerView, false);
        errorView = getActivity().getLayoutInflater().inflate(R.layout.view_error, recyclerView, false);
        adapter = new EspaciosAdapter(getActivity(),espacios);
        // The wrapper delegates normal rows to adapter and shows the loading, empty or error view
        // according to its state.
        wrapperAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);

        recyclerView.setAdapter(wrapperAdapter);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        // The retry button lives inside errorView, so the user can reach it only while the error
        // state is shown.
        retryButton = (Button)errorView.findViewById(R.id.buttonError);

        espacios = new ArrayList<>();

        loadTask = new EntidadesListTask();
        // The string parameter is ignored by loadEntidades.
        loadTask.execute(new String[]{""});

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task is created on every refresh because an AsyncTask instance can be
                // executed only once.
                loadTask = new EntidadesListTask();
                loadTask.execute(new String[]{""});
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTask = new EntidadesListTask();
                loadTask.execute(new String[]{""});
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late result does
        // not touch this fragment's views.
        if(loadTask !=null){loadTask.cancel(true);}
    }

    public class EntidadesListTask extends AsyncTask {

        private ProgressDialog progressDialog;
        boolean failed;
        ArrayList<Espacio> values;

        /**
         * Treats each response line as a complete JSON array and turns each object into an
         * Espacio. One line with two objects yields two entries. A line that is not an array, or
         * an object missing a key, sets failed, but entries parsed earlier stay in values. A
         * non-numeric codigoEntidad throws NumberFormatException, which is not a JSONException.
         * The outer catch takes it, which stops reading and sets failed. The returned count is
         * always 0.
         */
        protected Integer loadEntidades(String... params) {

            failed=false;

            // A fresh list for each run keeps a refresh from appending to the previous results.
            values = new ArrayList<>();

            HttpURLConnection httpUrlConnection = null;
            try{
                URL url = new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerEntidades?data=1");
                httpUrlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = httpUrlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    try {
                        JSONArray entidades = new JSONArray(line);

                        for (int i = 0; i < entidades.length(); i++) {
                            JSONObject entidad = entidades.getJSONObject(i);

                            Espacio _entidad = new Espacio(Integer.parseInt(entidad.getString("codigoEntidad")),
                                    entidad.getString("subtipo"),
                                    entidad.getString("titular"),
                                    entidad.getString("nombre"),
                                    entidad.getString("nombreCorto"),
                                    entidad.getString("direccion"),
                                    entidad.getString("direccionBis"),
                                    entidad.getString("distrito"),
                                    entidad.getDouble("latitud"),
                                    entidad.getDouble("longitud"),
                                    entidad.getString("localidadGoogle"),
                                    entidad.getString("telefono"),
                                    entidad.getString("sitioWeb"),
                                    entidad.getString("email"),
                                    entidad.getString("rutaImagen"),
                                    entidad.getString("idLugarMR"),
                                    entidad.getString("info"));

                            values.add(_entidad);
                        }
                    } catch (JSONException e) {
                        //Error in JSON format
                        failed=true;
                    }
                }
            }catch(Exception e){
                failed=true;
            }finally {
                httpUrlConnection.disconnect();
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEntidades((String[])params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadTask.cancel(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateList((Integer)result);
        }

        /**
         * Runs on the UI thread after loading. Each run builds a new adapter and wrapper, and the
         * new adapter's constructor also replaces the static list that EspaciosAdapter reads. With
         * no failure and three entries the state is STATE_NORMAL, and with no failure and an empty
         * array it is STATE_EMPTY. Any failure gives STATE_ERROR with the retry button, even if
         * some entries parsed.
         */
        protected void updateList(Integer result){
            super.onPostExecute(result);

            // The dialog was opened in onPreExecute for this same task.
            progressDialog.dismiss();

            espacios = values;

            if(espacios!=null){

                wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);

                adapter = new EspaciosAdapter(getActivity(),espacios);
                wrapperAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);
                recyclerView.setAdapter(wrapperAdapter);

                wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);

                if(adapter!=null && !failed){
                    if(adapter.getItemCount()>0){
                        wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                    }else{
                        wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                    }
                }else{
                    wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                }
                // Only a swipe leaves the refresh spinner running, so it is stopped here; loads
                // started from onCreateView or retry skip this.
                if(swipeLayout.isRefreshing()){
                    swipeLayout.setRefreshing(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One dialog per run; updateList dismisses it first thing.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Espere por favor...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("Movi Joven");
            progressDialog.show();
        }

    }
}
