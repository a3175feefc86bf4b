// Stand-in for MaterialIntroView: a one-time tutorial overlay. It shows a semi-transparent
// layer with a text over the activity; a tap dismisses it (and can click the target).
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

public class MaterialIntroView extends FrameLayout {

    /** The stand-in's own preferences file: usage id -> already shown. */
    private static final String PREFS = "material_intro_view_stand_in";

    private final Activity activity;
    private final TextView infoView;
    /**
     * The target is used only to receive a click on dismissal. Unlike the library, which draws its
     * focus shape around the target, this stub draws no spotlight.
     */
    private View target;
    private String usageId;
    private int delayMillis;
    private boolean performClick;
    // Looks only; kept but not drawn.
    private boolean dotAnimation;
    private boolean icon;
    private boolean fadeAnimation;
    private Focus focusType;
    private FocusGravity focusGravity;
    private ShapeType shape;

    private MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(0xB3, 0, 0, 0));
        setClickable(true);
        infoView = new TextView(activity);
        infoView.setTextColor(Color.WHITE);
        infoView.setGravity(Gravity.CENTER);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                activity.getResources().getDisplayMetrics()));
        infoView.setPadding(padding, padding, padding, padding);
        addView(infoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (performClick && target != null) {
            target.performClick();
        }
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean alreadyShown() {
        return usageId != null && preferences().getBoolean(usageId, false);
    }

    private void show() {
        if (alreadyShown()) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || alreadyShown() || getParent() != null) {
                    return;
                }
                if (usageId != null) {
                    preferences().edit().putBoolean(usageId, true).apply();
                }
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                decor.addView(MaterialIntroView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delayMillis);
    }

    public static class Builder {

        private final MaterialIntroView view;

        public Builder(Activity activity) {
            view = new MaterialIntroView(activity);
        }

        public Builder enableDotAnimation(boolean enabled) {
            view.dotAnimation = enabled;
            return this;
        }

        public Builder enableIcon(boolean enabled) {
            view.icon = enabled;
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            view.focusGravity = focusGravity;
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            view.focusType = focusType;
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean enabled) {
            view.fadeAnimation = enabled;
            return this;
        }

        /** Whether a tap on the overlay also clicks the target. */
        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        /** Text size in sp. */
        public Builder setInfoTextSize(int size) {
            view.infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            return this;
        }

        public Builder setInfoText(String text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setShape(ShapeType shape) {
            view.shape = shape;
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** The overlay is shown once per usage id, ever. */
        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        /** Lays the overlay over the activity after the delay, unless this usage id was shown. */
        public MaterialIntroView show() {
            view.show();
            return view;
        }
    }
}
