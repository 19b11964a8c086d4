// Stand-in for the ExplosionField library (not served by any registry): a transparent layer over
// the window; explode shrinks and fades the view out in place of the particle burst.
package tyrantgit.explosionfield;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ExplosionField extends View {

    private ExplosionField(Activity activity) {
        super(activity);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ExplosionField field = new ExplosionField(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(field,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    public void explode(View view) {
        // Unlike the library, this explode neither shakes the view first nor draws particles from
        // its bitmap.
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(700).start();
    }
}
