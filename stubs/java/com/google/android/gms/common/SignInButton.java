// Stand-in for Google Play services' com.google.android.gms.common.SignInButton (play-services-base):
// a FrameLayout holding one Button, as the real view does; clicks on either reach the listener.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout implements View.OnClickListener {
    private View.OnClickListener listener;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Button button = new Button(context);
        // A plain Button with fixed, unstyled text; the real button is Google-styled and offers
        // setSize and setColorScheme, which this stub lacks.
        button.setText("Sign in");
        button.setOnClickListener(this);
        addView(button, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        super.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(this);
        }
    }
}
