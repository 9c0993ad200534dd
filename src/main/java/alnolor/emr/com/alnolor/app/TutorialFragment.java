/*
 * Shows one page of the onboarding tutorial, where the page index 0 to 3 selects a fixed title,
 * description and drawable. The index is kept both in the page field and in the argument bundle.
 * onCreateView reads it back from the arguments, so a fragment the framework rebuilds through the
 * no-argument constructor still shows the right page. Any other index leaves the texts unset and
 * loads no image.
 */
package alnolor.emr.com.alnolor.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.Glide;

import alnolor.emr.com.alnolor.R;
import alnolor.emr.com.alnolor.utils.ImageTransform;

/**
 * The lint check is suppressed because of the int constructor, which also stores the index in
 * arguments for onCreateView to restore.
 */
@SuppressLint("ValidFragment")
public class TutorialFragment extends Fragment {
    TextView titleView;
    TextView descriptionView;
    int page;

    public TutorialFragment() {
        super();
    }

    public TutorialFragment(int i) {
        super();
        page = i;
        Bundle args = new Bundle();
        args.putInt("page", i);
        setArguments(args);
    }
    /**
     * Needs page set and the fragment attached, since Glide.with takes getActivity(). The request
     * applies ImageTransform, first shows a thumbnail at 0.01 of full size, and turns off Glide's
     * animation so the image appears at once.
     */
    private void loadImage(ImageView imageView) {
        DrawableTypeRequest<Integer> stream = null;
        BitmapTransformation[] transform = null;
        if(page == 0) {
            stream = Glide.with(getActivity())
                    .load(R.drawable.tutorial1);
            transform = new BitmapTransformation[]{new ImageTransform(getActivity())};
        } else if(page == 1) {
            stream = Glide.with(getActivity())
                    .load(R.drawable.tutorial2);
            transform = new BitmapTransformation[]{new ImageTransform(getActivity())};
        } else if(page == 2) {
            stream = Glide.with(getActivity())
                    .load(R.drawable.tutorial3);
            transform = new BitmapTransformation[]{new ImageTransform(getActivity())};
        } else if(page == 3) {
            stream = Glide.with(getActivity())
                    .load(R.drawable.tutorial4);
            transform = new BitmapTransformation[]{new ImageTransform(getActivity())};
        } else {
            // Out-of-range pages return here, before the null stream would be used.
            return;
        }
        stream.transform(transform).thumbnail(0.01F).dontAnimate().into(imageView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragments, container, false);
        // The arguments take precedence over the field so the index survives recreation.
        if (getArguments() != null) this.page = getArguments().getInt("page");

       titleView = (TextView) view.findViewById(R.id.title);
        descriptionView= (TextView) view.findViewById(R.id.descripcion);

        if(this.page == 0) {

            titleView.setText("Bienvenido a AlnoLor");
            descriptionView.setText("¿Todavía no te registraste? Registráte y empezá a disfrutar de todos los beneficios que brinda esta aplicación ");

        } else if(this.page == 1) {
          titleView.setText("Agenda de eventos");
            descriptionView.setText("Enteráte de todos los eventos y propuestas culturales, deportivas y recreativas que se realizan durante el año");

        } else if(this.page == 2) {

            titleView.setText("Sumá puntos");
            descriptionView.setText("Identificá los Puntos Movi Joven y sumá puntos asistiendo que podrás canjear por beneficios. ");

        } else if(this.page == 3) {

            titleView.setText("Beneficios cerca tuyo");
            descriptionView.setText("Podrás visualizar los espacios y lugares donde canjear tus puntos por lo que más te guste");
        }

        // Called only after page has been restored above.
        loadImage((ImageView) view.findViewById(R.id.imagePage1));

        return view;
    }
}
