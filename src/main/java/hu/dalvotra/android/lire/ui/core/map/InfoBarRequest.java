/*
 * A bar for one requested map area that lets the user save a new area, delete a saved one, or set
 * its radius to 100, 500 or 1000 meters. displayNewPoiData and displayPoiData choose add or remove
 * mode and copy the area's circle radius and name into the view. The button listeners then act on
 * the stored point. A radius change updates the circle and buttons at once and sends an update
 * request, with lastValidRadius kept as the value to fall back to. The bar consumes touches on
 * itself.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.RequestUtil;
import hu.dalvotra.android.lire.backend.dao.request.AreaUpdateRequest;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class InfoBarRequest extends RelativeLayout {
    /**
     * True while the shown area is not saved yet; it decides whether the add/remove button saves
     * or deletes.
     */
    private boolean isNewRequest;
    private LirePoiRequest poi;
    /**
     * The radius the server last accepted for the shown area, or the circle's radius at display
     * time; failed updates fall back to it.
     */
    private int lastValidRadius;
    private TextView type, name, scope, addRemoveButtonText;
    private LinearLayout addRemoveButton;
    private ImageView addRemoveButtonImage;
    private ToggleButton button100, button500, button1000;
    /**
     * Told when a new area is saved; may be null, in which case only the mode changes.
     */
    private OnPoiSaveListener poiSaveListener;

    public void setOnPoiSaveListener(OnPoiSaveListener poiSaveListener) {
        this.poiSaveListener = poiSaveListener;
    }

    public InfoBarRequest(Context context) {
        super(context);
        init(context);
    }

    public InfoBarRequest(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoBarRequest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c) {
        LayoutInflater.from(c).inflate(R.layout.map_infobar_request, this, true);

        type = (TextView) findViewById(R.id.type);
        name = (TextView) findViewById(R.id.name);
        scope = (TextView) findViewById(R.id.scope);
        addRemoveButton = (LinearLayout) findViewById(R.id.add_remove_button);
        addRemoveButtonText = (TextView) findViewById(R.id.add_remove_button_text);
        addRemoveButtonImage = (ImageView) findViewById(R.id.add_remove_button_icon);
        button100 = (ToggleButton) findViewById(R.id.radius_button_100);
        button500 = (ToggleButton) findViewById(R.id.radius_button_500);
        button1000 = (ToggleButton) findViewById(R.id.radius_button_1000);

        type.setTypeface(TypefaceUtil.getInstance(c).getBoldTypeface());
        name.setTypeface(TypefaceUtil.getInstance(c).getBoldTypeface());
        scope.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());
        addRemoveButtonText.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());
        button100.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());
        button500.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());
        button1000.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());

        addRemoveButton.setOnClickListener(addRemoveClickListener);
        button100.setOnClickListener(radiusButtonClickListener);
        button500.setOnClickListener(radiusButtonClickListener);
        button1000.setOnClickListener(radiusButtonClickListener);
        // Consuming every touch stops taps on the bar's own background from reaching views beneath
        // it.
        setOnTouchListener(touchListener);
    }

    private OnClickListener addRemoveClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saving leaves the work to the listener and only switches the bar to remove mode.
            // Deleting sends the request and at once hides the marker, the circle and the bar.
            if (isNewRequest) {
                if (poiSaveListener != null) {
                    poiSaveListener.onPoiSave();
                }
                setRegularPoiMode();
            } else {
                // No result listener is passed, so the hiding happens whatever the server answers.
                RequestUtil.deleteRequestArea(poi.data.id, null);

                poi.marker.setVisible(false);
                poi.circle.setVisible(false);
                setVisibility(View.GONE);
            }
        }
    };

    private OnClickListener radiusButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View button) {

            // ToggleButton flips its state before onClick runs, so an unchecked button here means
            // the user tapped the one already selected; re-checking it keeps one choice on without
            // sending a request.
            ToggleButton radiusButton = (ToggleButton) button;
            if (!radiusButton.isChecked()) {
                radiusButton.setChecked(true);
            } else {
                if (radiusButton.equals(button100)) {
                    setPoiRadius(100);
                } else if (radiusButton.equals(button500)) {
                    setPoiRadius(500);
                } else if (radiusButton.equals(button1000)) {
                    setPoiRadius(1000);
                }
            }
        }
    };

    private void setPoiRadius(final int radius) {

        // The UI changes before the server confirms; on failure the updated POI's circle is reset
        // to the radius valid before, and the buttons too while that POI is still shown.
        checkButton(radius);
        poi.circle.setRadius(radius);
        // Captured so a late answer can tell whether the bar still shows the same area. If 500 to
        // 1000 fails after another area was opened, only the old circle goes back to 500 and the
        // new area's buttons stay as they are.
        final LirePoiRequest updatedPoi = poi;
        final int validRadius = lastValidRadius;

        AreaUpdateRequest areaRequest = new AreaUpdateRequest();
        areaRequest.id = poi.data.id;
        areaRequest.radius = radius;

        RequestUtil.updateRequestArea(areaRequest, new RestCallFinishListener() {
            @Override
            public void onFinish(Object result) {
                // Only the shown area's fallback value moves forward; a late success for an area
                // no longer shown changes nothing.
                if (updatedPoi == poi) {
                    lastValidRadius = radius;
                }
            }

            @Override
            public void onException(Exception e) {
                if (updatedPoi == poi) {
                    checkButton(validRadius);
                }
                updatedPoi.circle.setRadius(validRadius);
                // Every failure shows this same message, whatever the exception is.
                Toast.makeText(getContext(), "ERROR: Intersecting areas!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * A saved area: the button then deletes it.
     */
    public void displayPoiData(LirePoiRequest poi) {
        setRegularPoiMode();
        setViewFromPoi(poi);
    }

    /**
     * An unsaved area: the button then saves it through the listener.
     */
    public void displayNewPoiData(LirePoiRequest poi) {
        setNewPoiMode();
        setViewFromPoi(poi);
    }

    private void setNewPoiMode() {
        isNewRequest = true;
        addRemoveButtonText.setText(R.string.map_infobar_request_add);
        addRemoveButtonImage.setImageResource(R.drawable.general_button_add_sign);
    }

    private void setRegularPoiMode() {
        isNewRequest = false;
        addRemoveButtonText.setText(R.string.map_infobar_request_remove);
        addRemoveButtonImage.setImageResource(R.drawable.general_button_remove_sign);
    }

    /**
     * A null point, circle or name leaves the earlier buttons or texts in place. The cast
     * truncates the radius, so 500.0 becomes 500, which checkButton matches.
     */
    private void setViewFromPoi(LirePoiRequest poi) {
        this.poi = poi;
        if (poi != null) {
            if (poi.circle != null) {
                lastValidRadius = (int) poi.circle.getRadius();
                checkButton(lastValidRadius);
            }
            if (poi.data != null) {
                if (poi.data.name != null) {
                    name.setText(poi.data.name);
                }
            }
        }
    }

    /**
     * Checks exactly one of the three buttons for 100, 500 or 1000; any other radius leaves all
     * three unchanged.
     */
    private void checkButton(int radius) {
        switch (radius) {
            case 100:
                button100.setChecked(true);
                button500.setChecked(false);
                button1000.setChecked(false);
                break;
            case 500:
                button100.setChecked(false);
                button500.setChecked(true);
                button1000.setChecked(false);
                break;
            case 1000:
                button100.setChecked(false);
                button500.setChecked(false);
                button1000.setChecked(true);
                break;
        }
    }


    /**
     * Implemented by the map's owner to store a new area when the add button is pressed.
     */
    public interface OnPoiSaveListener {
        public void onPoiSave();
    }
}
