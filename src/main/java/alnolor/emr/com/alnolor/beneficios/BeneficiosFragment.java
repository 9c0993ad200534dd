/*
 * Shows a list of benefits in a RecyclerView wrapped by StatesRecyclerViewAdapter, which swaps in
 * the loading, empty and error views. The list comes from the static categoryId, or from
 * BeneficiosMenu.selectedSuggestion when that is not empty. onCreateView builds the views and
 * starts a BeneficiosLoadTask; pull-to-refresh and the error view's retry button each start a
 * fresh task, stored in loadTask. The task fetches JSON on a background thread into its own list,
 * then on the UI thread replaces the fragment's list, adapter and wrapper and picks the state to
 * show. onDestroy cancels the latest task and dismisses its dialog.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alnolor.emr.com.alnolor.R;

public class BeneficiosFragment extends android.support.v4.app.Fragment {

    /**
     * Static, so it is shared by every instance. It is read only when the category URL is built,
     * so it must be set before a load starts.
     */
    public static int categoryId;
    View rootView;
    ArrayList<Beneficio> benefits;
    RecyclerView recyclerView;
    BeneficiosAdapter adapter;
    private StatesRecyclerViewAdapter wrapperAdapter;
    ProgressBar progressBar;
    boolean loading = false;
    SwipeRefreshLayout swipeRefresh;

    private View loadingView;
    private View emptyView;
    private View errorView;

    private Button retryButton;

    private BeneficiosLoadTask loadTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.beneficios_fragment, container, false);

        benefits = new ArrayList<>();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // Inflated with recyclerView as parent only to resolve layout params and not attached; the
        // wrapper adapter decides which of these views appears.
        loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading, recyclerView, false);
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.view_empty, recyclerView, false);
        errorView = getActivity().getLayoutInflater().inflate(R.layout.view_error, recyclerView, false);

        adapter = new BeneficiosAdapter(getActivity(), benefits);
        wrapperAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);
        recyclerView.setAdapter(wrapperAdapter);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // The button lives inside the error view, so it can be reached only while the wrapper is
        // in the error state.
        retryButton = (Button) errorView.findViewById(R.id.buttonError);


        benefits = new ArrayList<>();
        loadTask = new BeneficiosLoadTask();
        // The single empty string is ignored; loadBenefits reads only categoryId and the selected
        // suggestion.
        loadTask.execute(new String[]{""});

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task is needed each time, because an AsyncTask instance can be executed
                // only once.
                loadTask = new BeneficiosLoadTask();
                loadTask.execute(new String[]{""});
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTask = new BeneficiosLoadTask();
                loadTask.execute(new String[]{""});
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the task stored last is cancelled. Its progressDialog is already set, because
        // execute runs onPreExecute on the UI thread before it returns.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.progressDialog.dismiss();
        }
    }

    public class BeneficiosLoadTask extends AsyncTask {

        // true once loading has failed; the error view shows while it is true
        boolean loadFailed;
        private ProgressDialog progressDialog;
        // filled off the UI thread; the list on screen is replaced only in showBenefits
        private ArrayList<Beneficio> loaded = new ArrayList<>();

        /**
         * Reads the body line by line and parses each line as a JSON array of benefit objects.
         * Integer fields arrive as strings and go through Integer.parseInt. A JSONException, such
         * as a missing key, drops the rest of that line but keeps the objects already added. Any
         * other exception, including NumberFormatException, ends the loop and marks the load as
         * failed.
         */
        protected Integer loadBenefits(String... params) {
            loadFailed = false;


            loaded.clear();

            HttpURLConnection urlConnection = null;
            try {
                // An empty suggestion selects the category query; for example, categoryId 3 sends
                // data=3. Otherwise the URL-encoded suggestion text is sent to the query by name.
                URL url = BeneficiosMenu.selectedSuggestion.equals("") ? new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerBeneficiosPorCategoria?data=" + categoryId) : new URL("https://203.0.113.10/alnolor/AlnoLor.asmx/obtenerBeneficiosPorNombre?data=" + URLEncoder.encode(BeneficiosMenu.selectedSuggestion));
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;

                while (true) {
                    try {
                        if ((line = bufferedReader.readLine()) == null) {
                            urlConnection.disconnect();
                            // End of stream is the only path that leaves loadFailed false. Every
                            // path returns 0, so the outcome is carried by loadFailed and loaded,
                            // not by the return value.
                            return 0;
                        } else {
                            try {
                                JSONArray jsonArray = new JSONArray(line);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json_data = jsonArray.getJSONObject(i);

                                    Beneficio benefit = new Beneficio(Integer.parseInt(json_data.getString("codigoBeneficio")),
                                            Integer.parseInt(json_data.getString("codigoEntidad")),
                                            json_data.getString("nombre"),
                                            json_data.getString("fechaDesde"),
                                            json_data.getString("fechaHasta"),
                                            Integer.parseInt(json_data.getString("puntos")),
                                            json_data.getString("observacion"),
                                            json_data.getString("nombreEntidad"),
                                            json_data.getString("direccion"),
                                            json_data.getDouble("latitud"),
                                            json_data.getDouble("longitud"),
                                            json_data.getString("fechaMostrar"),
                                            json_data.getString("urlImagen"));

                                    loaded.add(benefit);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } catch (Exception e) {
                        // Leaving the loop falls through to the failure marking below, just as an
                        // exception while opening the connection does.
                        break;
                    }
                }
            } catch (Exception e) {
            }

            loadFailed = true;
            urlConnection.disconnect();

            return 0;
        }

        /**
         * Runs on the UI thread. It builds a new adapter and wrapper around the loaded list
         * instead of notifying the old ones, then shows the error state if loadFailed, the normal
         * state if there are items, and otherwise the empty state. For example, a clean read with
         * zero objects shows the empty view.
         */
        protected void showBenefits(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The list is not copied, so the new adapter shares the task's list.
            benefits = loaded;
            if (benefits != null) {

                wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
                adapter = new BeneficiosAdapter(getActivity(), benefits);
                wrapperAdapter = new StatesRecyclerViewAdapter(adapter, loadingView, emptyView, errorView);
                recyclerView.setAdapter(wrapperAdapter);
                wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_LOADING);
                if (adapter == null || loadFailed) {
                    wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_ERROR);
                } else if (adapter.getItemCount() > 0) {
                    wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_NORMAL);
                } else {
                    wrapperAdapter.setState(StatesRecyclerViewAdapter.STATE_EMPTY);
                }

                // Stops the pull-to-refresh spinner when a swipe started this load.
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBenefits((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loadTask.cancel(true);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBenefits((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
            // for the whole load until showBenefits dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Obteniendo beneficios...");

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("Movi Joven");

            progressDialog.show();
        }
    }
}
