/*
 * Keeps a map marker together with its drawable icon id and a starred flag, and offers a dialog
 * for changing that icon. setIcon updates the stored id and the marker image together, and getIcon
 * is the value saved with the marker. getMarkerIcons finds candidate icons by reflection over
 * R.drawable and lays them out as buttons in a grid. It highlights the marker's current icon and,
 * on OK, applies whichever button was last tapped.
 */
package com.solmefen.routerecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RRMarker {
    /**
     * Drawable resource id shown by the marker, and the value written to the markers file.
     */
    private int icon;
    private Marker marker;
    /**
     * Fixed at construction; there is no setter.
     */
    private boolean starred;

    public RRMarker(Marker marker, boolean starred, int icon){
        this.marker = marker;
        this.starred = starred;
        this.icon = icon;
    }

    public void setIcon(int i){
        icon = i;
        marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
    }

    public int getIcon(){
        return this.icon;
    }

    /**
     * Swaps the marker without touching icon, so the stored id stays as it was.
     */
    public void setMarker(Marker m){
        this.marker = m;
    }

    public Marker getMarker(){
        return this.marker;
    }

    public boolean getStarred(){
        return  this.starred;
    }

    public void setVisible(boolean b){
        this.getMarker().setVisible(b);
    }

    public static void getMarkerIcons(RRMarker currentMarker, MainActivity activity) {

        // Each public static field of R.drawable holds a resource id. Fields whose names contain
        // "marker_icon_", plus ic_launcher, are offered in the order getFields returns them.
        Field[] drawables = R.drawable.class.getFields();
        List<Integer> resourceIdsList = new ArrayList<>();
        for(int i = 0; i < drawables.length; i++) {
            try {
                String resourceName = drawables[i].getName();
                if(resourceName.contains("marker_icon_") || resourceName.equals("ic_launcher")) {
                    // getInt(null) works because the fields are static.
                    int resourceId = drawables[i].getInt(null);
                    resourceIdsList.add(resourceId);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        ArrayList<ImageButton> iconButtons = new ArrayList<>();
        // Greys the tapped button's background and marks only that button selected, clearing the
        // grey from all the others; the selected state is what OK reads.
        View.OnClickListener iconButtonClick = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                ImageButton currentIcon = (ImageButton)view;
                currentIcon.getBackground().setColorFilter(activity.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                for (ImageButton othericon : iconButtons){
                    // Tags are boxed resource ids, so equals compares the ids themselves.
                    if(!othericon.getTag().equals(currentIcon.getTag())){
                        othericon.setSelected(false);
                        othericon.getBackground().clearColorFilter();
                    }else{
                        othericon.setSelected(true);
                    }
                }
            }
        };

        for (int r : resourceIdsList){
            ImageButton ib = new ImageButton(activity);
            ib.setImageResource(r);
            ib.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
            ib.setPadding(10,10,10,10);
            ib.setTag(r);

            // The current icon is greyed but not marked selected, so pressing OK without tapping
            // leaves selectedIcon at -1 and the icon unchanged.
            if(r == currentMarker.getIcon()){
                ib.getBackground().setColorFilter(activity.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
            }else{
                ib.getBackground().clearColorFilter();
            }
            ib.setOnClickListener(iconButtonClick);

            iconButtons.add(ib);
        }

        GridLayout gridLayout = new GridLayout(activity);
        // Four rows of five buttons, each 150 by 150 pixels.
        gridLayout.setRowCount(4);
        gridLayout.setColumnCount(5);
        gridLayout.setUseDefaultMargins(true);
        gridLayout.setPadding(25,50,50,25);

        for (ImageButton icon : iconButtons)
        {
            gridLayout.addView(icon);
        }

        RelativeLayout layout = new RelativeLayout(activity);
        layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(gridLayout);

        int currentIcon = currentMarker.getIcon();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_marker_change_icon_title))
                .setIcon(currentIcon)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        int selectedIcon = -1;

                        for (ImageButton icon : iconButtons){
                            if(icon.isSelected()){
                                selectedIcon = (int)icon.getTag();
                                break;
                            }
                        }
                        if(selectedIcon != -1)
                            currentMarker.setIcon(selectedIcon);
                    }
                })
                .setView(layout)
                .show();
    }

}
